/*
 * Hashes a string to lower-case hex MD5 with two digits per byte, so the 16-byte digest always
 * gives 32 characters.
 */
package it.quariza.treenewsstand.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /** Lower-case hex MD5 of the UTF-8 bytes of s. */
    public static String MD5Encode(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                // %02x keeps leading zeros, so 0x0a prints as "0a", and a negative byte prints as
                // its unsigned value, so -1 prints as "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
