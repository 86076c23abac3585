package com.garleno.djisharedlibrary.ignis;

import java.util.Arrays;

/**
 * The framing shared by the packets to and from the payload: a packet starts with the magic byte
 * 218, its second byte is its whole length, and its last two bytes are the Fletcher-16 checksum of
 * the bytes before them, high byte first.
 *
 * An instance is a receive buffer for one byte stream: append() adds the bytes as they come, in
 * pieces of any size, and nextPacket() takes out whole valid packets. Bytes that form no valid
 * packet are skipped.
 */
public class GarleNoProtocol
{
    static final int MAGIC_BYTE = 218;
    /** Magic byte, length and the two checksum bytes. */
    private static final int MIN_PACKET_LENGTH = 4;

    private byte[] buffer = new byte[64];
    private int size = 0;

    /**
     * Fletcher-16 over length bytes from offset: two sums modulo 255, returned as
     * (sum2 << 8) | sum1.
     */
    public static int Fletcher16(byte[] data, int offset, int length)
    {
        int sum1 = 0;
        int sum2 = 0;
        for (int i = offset; i < offset + length; i++)
        {
            sum1 = (sum1 + (data[i] & 0xFF)) % 255;
            sum2 = (sum2 + sum1) % 255;
        }
        return (sum2 << 8) | sum1;
    }

    void append(byte[] data)
    {
        append(data, 0, data.length);
    }

    void append(byte[] data, int offset, int length)
    {
        if (size + length > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + length));
        System.arraycopy(data, offset, buffer, size, length);
        size += length;
    }

    /**
     * Returns the first valid packet in the buffer and drops it with every byte before it, or
     * returns null and keeps only the bytes from the first place where a packet may still be
     * arriving (a magic byte whose packet is not complete yet).
     */
    byte[] nextPacket()
    {
        int keepFrom = size;
        for (int i = 0; i < size; i++)
        {
            if ((buffer[i] & 0xFF) != MAGIC_BYTE)
                continue;
            if (i + 1 >= size)
            {
                keepFrom = Math.min(keepFrom, i);
                break;
            }
            int length = buffer[i + 1] & 0xFF;
            if (length < MIN_PACKET_LENGTH)
                continue;
            if (i + length > size)
            {
                keepFrom = Math.min(keepFrom, i);
                continue;
            }
            int checksum = ((buffer[i + length - 2] & 0xFF) << 8) | (buffer[i + length - 1] & 0xFF);
            if (checksum == Fletcher16(buffer, i, length - 2))
            {
                byte[] packet = Arrays.copyOfRange(buffer, i, i + length);
                drop(i + length);
                return packet;
            }
        }
        drop(keepFrom);
        return null;
    }

    private void drop(int count)
    {
        System.arraycopy(buffer, count, buffer, 0, size - count);
        size -= count;
    }
}
