/*
 * Small stream helpers. close swallows close failures, copy moves bytes through an 8192-byte
 * buffer, and copyAndClose combines them so that the input is always closed.
 */
package app.util2;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public abstract class IoUtils {

	static final int BUFFER_SIZE = 8192;

	/**
	 * Closes quietly: a null is skipped and an IOException from close is ignored, since the data
	 * has been read or written by then.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			}
			catch (IOException e) {
				// nothing left to do with a stream that fails to close
			}
		}
	}

	/**
	 * Copies everything left in the input to the output; neither stream is closed or flushed.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			// read may fill only part of the buffer, so only the first n bytes are written.
			out.write(buffer, 0, n);
			// The count is a long, so a copy past 2 GiB does not overflow it.
			total += n;
		}
		return total;
	}

	/**
	 * Copies like copy and then closes the input, even when the copy fails. The output stays open,
	 * so the caller can write more after it.
	 */
	public static long copyAndClose(InputStream in, OutputStream out) throws IOException {
		try {
			return copy(in, out);
		}
		finally {
			// finally closes the input after a return or an exception alike. A close failure never
			// replaces the copy's result or its exception.
			close(in);
		}
	}
}
