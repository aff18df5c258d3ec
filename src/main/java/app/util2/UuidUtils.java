/*
 * Makes random ids: a random UUID written as 22 Base64 characters instead of the 36-character hex
 * form.
 */
package app.util2;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Random identifiers in a short text form.
 */
public abstract class UuidUtils {

	/**
	 * A random UUID's 16 bytes in URL-safe Base64 without padding: 22 characters of letters,
	 * digits, '-' and '_', safe in a request parameter.
	 */
	public static String randomUuidBase64() {
		UUID uuid = UUID.randomUUID();
		// The two longs are written big-endian, the most significant first, and together they fill
		// all 16 bytes.
		ByteBuffer bytes = ByteBuffer.allocate(16);
		bytes.putLong(uuid.getMostSignificantBits());
		bytes.putLong(uuid.getLeastSignificantBits());
		return Base64.encodeToString(bytes.array(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
