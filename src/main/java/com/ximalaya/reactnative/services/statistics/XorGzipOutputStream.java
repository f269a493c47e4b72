/*
 * Gzip stream that XORs every written byte with a repeating key before compressing it; with a null
 * or empty key the bytes pass through unchanged. keyPosition carries on across write calls, so
 * data split over several writes is XORed the same way as in a single write.
 */
package com.ximalaya.reactnative.services.statistics;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class XorGzipOutputStream extends GZIPOutputStream {
    private byte[] key;
    private int keyLength;
    private int keyPosition;

    public XorGzipOutputStream(OutputStream out, String key) throws IOException {
        super(out);
        if (!TextUtils.isEmpty(key)) {
            this.key = key.getBytes();
            keyLength = this.key.length;
        }
    }

    @Override
    public synchronized void write(byte[] b, int offset, int len) throws IOException {
        // The OR of the four values is negative if any one of them is. This catches a negative
        // offset or length, an int overflow of offset+len, and a range that ends past the array.
        if ((offset | len | (offset + len) | (b.length - (offset + len))) < 0) throw new IndexOutOfBoundsException();
        if (key != null && len > 0) {
            byte[] tempBuffer = new byte[len];
            for (int i = 0; i < len; i++) {
                // Example: with a three-byte key, a two-byte write uses key bytes 0 and 1, and the
                // next write starts at key byte 2.
                tempBuffer[i] = (byte) (b[offset + i] ^ this.key[keyPosition % keyLength]);
                keyPosition++;
            }
            super.write(tempBuffer, 0, len);
        } else {
            super.write(b, offset, len);
        }
    }

}
