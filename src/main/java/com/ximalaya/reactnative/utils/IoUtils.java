/*
 * Stream helpers that copy an input stream to its end into an output stream, byte array or string.
 * The read methods size an ExposedByteArrayStream from the expected length and then read its
 * internal array directly, which avoids an extra copy when the guess was exact. None of the
 * methods close the streams they are given; closeQuietly does that separately.
 */
package com.ximalaya.reactnative.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    public static final byte[] EMPTY_BYTES = {};

    /**
     * Reads all bytes from an InputStream and writes them to an
     * OutputStream.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        copyWithBuffer(in, out, 8 * 1024);
    }

    /**
     * copy with custom buffer size
     */
    public static void copyWithBuffer(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int count = 0;
        // A read may fill only part of the buffer, so only count bytes are written each time,
        // until read returns -1.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * 将InputStream流中所有数据读取到byte
     * @param in
     * @return byte数组
     * @throws IOException
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        // available() is only an estimate of the bytes readable without blocking. It serves as the
        // initial capacity, while the copy still reads to the end and the array grows if needed.
        return readBytesOfSize(in, in.available());
    }

    /**
     * read bytes with specified size
     */
    public static byte[] readBytesOfSize(InputStream in, int size) throws IOException {
        // A negative size is clamped to 0.
        ExposedByteArrayStream exposed = new ExposedByteArrayStream(Math.max(0, size));
        copy(in, exposed);
        return exposed.toByteArray();
    }

    /**
     * 将InputStream流中所有utf-8数据读取到String
     * @param in
     * @return String
     * @throws IOException
     */
    public static String readString(InputStream in) throws IOException {
        return readStringOfSize(in, in.available(), "UTF-8");
    }

    public static String readStringOfSize(InputStream in ,int size, String charset) throws IOException {
        size = Math.max(0, size);
        final ExposedByteArrayStream out = new ExposedByteArrayStream(size);
        // The expected size also serves as the read buffer size; when it is 0 the buffer falls
        // back to 8 KB, since a zero-length buffer cannot read anything.
        copyWithBuffer(in, out, size <= 0 ? 8 * 1024 : size);
        // Decodes only the first size() bytes of the internal array, so no copy is made even when
        // the array is longer than the data.
        return new String(out.getBuffer(), 0, out.size(), charset);
    }

    public static void closeQuietly(Closeable closeable) {
        // Any exception from close is swallowed.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * ByteArrayOutputStream 类未提供获取内部 buffer 的公共方法, 此类提供此功能, 无需重复复制
     */
    public static class ExposedByteArrayStream extends ByteArrayOutputStream {

        public ExposedByteArrayStream(int size) {
            super(size);
        }

        /**
         * 如果当前已写入长度与buf 长度一致, 则返回 buf, 否则内部调用 Arrays.copyOf 复制出新的数组
         */
        @Override
        public synchronized byte[] toByteArray() {
            // When the data fills the array exactly, the internal array itself is returned and
            // shares storage with this stream; otherwise a trimmed copy is made.
            if (count == buf.length) {
                return buf;
            }
            return super.toByteArray();
        }

        /**
         * The returned array may be longer than size(); only its first size() bytes are data.
         */
        public byte[] getBuffer() {
            return buf;
        }
    }
}
