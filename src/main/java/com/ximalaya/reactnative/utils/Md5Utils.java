/*
 * Hashes a byte array or a file's contents with MessageDigest and writes each of the 16 digest
 * bytes as two hex digits; getMd5 just forwards to md5(File).
 */
package com.ximalaya.reactnative.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as lowercase hex; null when the digest cannot be computed.
 */
public class Md5Utils {

    public static String md5(byte[] bytes) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    public static String md5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The file is read in 8 KB chunks, so a large file is never held in memory all at
            // once.
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            // A missing or unreadable file returns null, just as a failed digest does.
            return null;
        } finally {
            // Runs on success and on failure alike, so a read error still closes the stream.
            IoUtils.closeQuietly(in);
        }
    }

    public static String getMd5(File file) {
        return md5(file);
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Writes the high nibble, then the low one; for example, byte 0x0A gives '0' then 'a'.
            // The & 0xf masks undo sign extension for negative bytes.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
