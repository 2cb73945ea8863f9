/*
 * Holds one shared date formatter that prints times as hours:minutes:seconds followed by
 * year-month-day, in English.
 */
package bratatix.wp.view;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DisplayConstants {
  public static final SimpleDateFormat SIMPLE_DATE_FORMAT_TIME_DATE = new SimpleDateFormat(
      "HH:mm:ss yyyy-MM-dd", Locale.ENGLISH
    );
}
