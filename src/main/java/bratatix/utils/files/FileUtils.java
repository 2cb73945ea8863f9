package bratatix.utils.files;

import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] toByteArray(InputStream input) throws IOException {
		try (InputStream in = input) {
			return in.readAllBytes();
		}
	}
}
