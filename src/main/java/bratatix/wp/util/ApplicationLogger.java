package bratatix.wp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug lines on standard output, each with a timestamp.
 */
public class ApplicationLogger {

    public static void debug(String message) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        System.out.println(sdf.format(new Date()) + " " + message);
    }
}
