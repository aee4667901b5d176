/*
 * Reads an entire InputStream into one byte array. Data is read into a queue of chunks that grow
 * in size, and the chunks are then joined into a single array of the exact length read. The total
 * length has a fixed cap: if the stream still has data after reaching the cap, the read fails with
 * an OutOfMemoryError instead of returning a partial array.
 */
package io.bytes;

import com.google.common.base.Preconditions;

import math.MathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public abstract class ByteStreamUtil {

    private static final OutputStream nullOutputStream = new OutputStream() {
        public String toString() {
            return "ByteStreams.nullOutputStream()";
        }

        public void write(int b) {
        }

        public void write(byte[] b) {
            Preconditions.checkNotNull(b);
        }

        public void write(byte[] b, int off, int len) {
            Preconditions.checkNotNull(b);
            Preconditions.checkPositionIndexes(off, off + len, b.length);
        }
    };

    /**
     * Joins the queued chunks into an array of exactly totalLen bytes. An empty queue gives an
     * empty array. If the first chunk already has totalLen bytes, it is returned as is. If the
     * first chunk is longer, for example a 128-byte chunk holding only 50 bytes read, then copyOf
     * truncates it to 50 bytes, remaining is negative, and the loop is skipped.
     */
    private static byte[] drainQueue(Queue<byte[]> chunks, int totalLen) {
        if (chunks.isEmpty()) {
            return new byte[0];
        } else {
            byte[] first = chunks.remove();
            if (first.length == totalLen) {
                return first;
            } else {
                int remaining = totalLen - first.length;
                byte[] result = Arrays.copyOf(first, totalLen);

                // Each later chunk fills the next slot; the last chunk is cut off at the number of
                // bytes still missing.
                while(remaining > 0) {
                    byte[] chunk = chunks.remove();
                    int count = Math.min(remaining, chunk.length);
                    System.arraycopy(chunk, 0, result, totalLen - remaining, count);
                    remaining -= count;
                }

                return result;
            }
        }
    }

    /**
     * 字节数组输出，自动增加数组容量
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        Preconditions.checkNotNull(in);
        // Starts with an empty queue and zero bytes counted, so the first buffer is 128 bytes.
        return readChunks(in,new ArrayDeque(20),0);
    }

    private static byte[] readChunks(InputStream in, Queue<byte[]> chunks, int totalLen) throws IOException {

        // The first buffer is double the highest power of two in totalLen, kept between 128 and
        // 8192; for 0 bytes that gives max(128, 0) = 128.
        int bufSize = Math.min(8192, Math.max(128, Integer.highestOneBit(totalLen) * 2));

        int offset;
        // Buffers grow four times while under 4096 bytes and two times after that, so the sizes
        // run 128, 512, 2048, 8192, 16384, and so on. Reading stops once the cap is reached.
        for(; totalLen < 2147483639; bufSize = MathUtils.multiply(bufSize, bufSize < 4096 ? 4 : 2)) {
            // The last chunk is shortened so that totalLen can never go past the cap.
            int chunkLen = Math.min(bufSize, 2147483639 - totalLen);
            byte[] chunk = new byte[chunkLen];
            chunks.add(chunk);

            // A single read may fill only part of the chunk, so the loop keeps reading until the
            // chunk is full or the stream ends.
            for(offset = 0; offset < chunkLen; ) {
                int read = in.read(chunk, offset, chunkLen - offset);
                if (read == -1) {
                    return drainQueue(chunks, totalLen);
                }

                offset += read;
                totalLen += read;
            }
        }

        // The cap has been reached; a one-byte probe tells whether the stream had exactly that
        // many bytes or more.
        if (in.read() == -1) {
            return drainQueue(chunks, 2147483639);
        } else {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
    }

}
