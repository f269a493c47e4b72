/*
 * Checks that XorGzipOutputStream XOR-masks the bytes it compresses with its key, repeating the
 * key byte by byte. Gunzipping its output must give that masked data, the mask must carry on
 * across separate write calls, and an empty key is expected to leave the data as written.
 */
package com.ximalaya.reactnative.services.statistics;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XorGzipOutputStreamTest {

    private static byte[] gzipped(String key, byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XorGzipOutputStream gz = new XorGzipOutputStream(out, key)) {
            for (byte[] part : parts) gz.write(part, 0, part.length);
        }
        // Gunzipping leaves the mask in place, so the returned bytes are still masked and are not
        // the written data.
        return new GZIPInputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes();
    }

    @Test
    public void masksAcrossSplitWritesAndUnmasksWithTheSameKey() throws Exception {
        byte[] data = "{\"events\":[1,2,3]}".getBytes();
        byte[] whole = gzipped("k3y", data);
        byte[] split = gzipped("k3y", "{\"events\"".getBytes(), ":[1,2,3]}".getBytes());
        assertArrayEquals(whole, split);
        byte[] unmasked = new byte[whole.length];
        for (int i = 0; i < whole.length; i++) unmasked[i] = (byte) (whole[i] ^ "k3y".charAt(i % 3));
        assertArrayEquals(data, unmasked);
        assertArrayEquals(data, gzipped("", data));
    }
}
