package com.a3650.fsk.conversion;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Thread-safe first-in first-out queue of byte chunks. put copies its input, since callers reuse
 * their arrays; get takes the oldest whole chunk, read takes bytes across chunks.
 */
public class SourceQueue {
    private final ArrayDeque<byte[]> chunks = new ArrayDeque<byte[]>();
    private int headRead = 0; // bytes of the oldest chunk already read
    private int size = 0;

    public void put(byte[] data) {
        put(data, 0, data.length);
    }

    public synchronized void put(byte[] data, int start, int length) {
        if (length <= 0)
            return;
        chunks.add(Arrays.copyOfRange(data, start, start + length));
        size += length;
    }

    /**
     * @return the rest of the oldest chunk, or null when empty
     */
    public synchronized byte[] get() {
        byte[] chunk = chunks.poll();
        if (chunk == null)
            return null;
        if (headRead > 0) {
            chunk = Arrays.copyOfRange(chunk, headRead, chunk.length);
            headRead = 0;
        }
        size -= chunk.length;
        return chunk;
    }

    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    /**
     * @return the number of bytes read, at most length
     */
    public synchronized int read(byte[] buffer, int start, int length) {
        int count = 0;
        while (count < length && !chunks.isEmpty()) {
            byte[] chunk = chunks.peek();
            int n = Math.min(length - count, chunk.length - headRead);
            System.arraycopy(chunk, headRead, buffer, start + count, n);
            count += n;
            headRead += n;
            if (headRead == chunk.length) {
                chunks.poll();
                headRead = 0;
            }
        }
        size -= count;
        return count;
    }

    /**
     * @return the number of bytes queued
     */
    public synchronized int size() {
        return size;
    }
}
