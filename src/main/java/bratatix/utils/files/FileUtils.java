package bratatix.utils.files;

import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	/**
	 * Reads the stream to its end and closes it. A null stream, such as a missing resource, gives
	 * null.
	 */
	public static byte[] toByteArray(InputStream input) throws IOException {
		if (input == null) {
			return null;
		}
		try (InputStream in = input) {
			return in.readAllBytes();
		}
	}
}
