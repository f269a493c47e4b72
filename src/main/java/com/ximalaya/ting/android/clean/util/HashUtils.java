/*
 * Turns any byte array into its MD5 digest written as 32 lower-case hex characters, two per digest
 * byte, so equal inputs give equal strings of fixed length.
 */
package com.ximalaya.ting.android.clean.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * Lower-case hex MD5 of the bytes; the same input always gives the same key.
     */
    public static String hash(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0xf
                // is 10, written 'a'. The low nibble 0xB then gives 'b'.
                builder.append(Character.forDigit((b >> 4) & 0xf, 16));
                builder.append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this case is not expected and is
            // rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
