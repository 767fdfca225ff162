package com.elvalio.itelmobiledialer.signalling.sipUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer: arr holds the bytes, of which the first length are in use. Appends
 * return the buffer so that calls chain.
 */
public class ByteArray {
    public byte[] arr;
    public int length;

    public ByteArray(int capacity) {
        arr = new byte[capacity];
        length = 0;
    }

    public ByteArray(byte[] bytes) {
        arr = bytes.clone();
        length = bytes.length;
    }

    /** The text's UTF-8 bytes. */
    public ByteArray(String text) {
        this(text.getBytes(StandardCharsets.UTF_8));
    }

    public void reset() {
        length = 0;
    }

    /** Makes this buffer hold the same bytes as the other. */
    public void copy(ByteArray other) {
        reset();
        append(other);
    }

    public ByteArray appendByte(int value) {
        ensureCapacity(length + 1);
        arr[length++] = (byte) value;
        return this;
    }

    public ByteArray append(ByteArray other) {
        ensureCapacity(length + other.length);
        System.arraycopy(other.arr, 0, arr, length, other.length);
        length += other.length;
        return this;
    }

    private void ensureCapacity(int needed) {
        if (needed > arr.length) {
            arr = Arrays.copyOf(arr, Math.max(needed, arr.length * 2));
        }
    }

    @Override
    public String toString() {
        return new String(arr, 0, length, StandardCharsets.UTF_8);
    }
}
