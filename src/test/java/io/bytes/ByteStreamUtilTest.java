/*
 * Checks that ByteStreamUtil.toByteArray keeps reading until the stream ends even when each read
 * returns fewer bytes than asked, and that an empty stream gives an empty array.
 */
package io.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ByteStreamUtilTest {

    @Test
    public void readsAWholeStreamInGrowingChunks() throws IOException {
        byte[] data = new byte[100_000];
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the low eight bits of i * 31, so the bytes vary and a chunk copied to
            // the wrong place would fail the comparison.
            data[i] = (byte) (i * 31);
        }
        // a stream that hands out at most 1000 bytes a read
        InputStream in = new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1000));
            }
        };
        // 100,000 bytes at 1000 a read need 100 reads before the end is seen.
        assertArrayEquals(data, ByteStreamUtil.toByteArray(in));
        assertEquals(0, ByteStreamUtil.toByteArray(new ByteArrayInputStream(new byte[0])).length);
    }
}
