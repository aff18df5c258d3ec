/*
 * Produces lowercase hex digests of UTF-8 strings. digestLowercase and digestPair prepend a fixed
 * string and hash with SHA-1 through sha1Hex, and md5Hex and sha1Hex encode each byte as two hex
 * digits.
 */
package app.util;

import app.log.ErrorLogger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HashUtils {

    /**
     * Lowercasing first gives inputs that differ only in case the same digest.
     */
    public static String digestLowercase(String value) {
        return sha1Hex("SALT_PLACEHOLDER_1" + value.toLowerCase());
    }

    public static String digestPair(String first, String second) {
        return sha1Hex("SALT_PLACEHOLDER_2" + first + second);
    }

    public static String md5Hex(String body) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(body.getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            // hex-encode the result
            StringBuilder result = new StringBuilder();
            for (byte b : hash) {
                String h = Integer.toHexString(b & 0xff);
                // toHexString drops the leading zero, so byte 0x0a would give a. Padding keeps
                // every byte at two digits, 32 characters in total for MD5.
                if (h.length() == 1) {
                    result.append("0");
                }
                result.append(h);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            ErrorLogger.logError(e, 436);
        }
        // If the algorithm is unavailable, the error is logged and null is returned.
        return null;
    }

    public static String sha1Hex(String body) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(body.getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            // hex-encode the result
            StringBuilder result = new StringBuilder();
            for (byte b : hash) {
                String h = Integer.toHexString(b & 0xff);
                if (h.length() == 1) {
                    result.append("0");
                }
                result.append(h);
            }
            // Uses the same encoding as md5Hex, giving 40 hex characters.
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            ErrorLogger.logError(e, 436);
        }
        return null;
    }
}
