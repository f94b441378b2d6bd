/*
 * Converts ints and shorts to and from big-endian bytes, the ByteBuffer default order, writing
 * into or reading from a caller's array at a given offset.
 */
package com.intel.langutil;

import java.nio.ByteBuffer;

public final class TypeConverter 
{
    public static int intToBytes(int value, byte[] buffer, int offset) 
    {
        // A fresh four-byte buffer is encoded and then copied, so 258 lands as 00 00 01 02. The
        // return value is the number of bytes written.
        System.arraycopy(ByteBuffer.allocate(INT_BYTE_SIZE).putInt(value).array(), 0, buffer, offset, INT_BYTE_SIZE);
        return INT_BYTE_SIZE;
    }

    public static int shortToBytes(short value, byte[] buffer, int offset) 
    {
        System.arraycopy(ByteBuffer.allocate(SHORT_BYTE_SIZE).putShort(value).array(), 0, buffer, offset, SHORT_BYTE_SIZE);
        return SHORT_BYTE_SIZE;
    }

    public static int bytesToInt(byte[] buffer, int offset)
    {
        return ByteBuffer.wrap(buffer, offset, INT_BYTE_SIZE).getInt();
    }

    public static short bytesToShort(byte[] buffer, int offset)
    {
        return ByteBuffer.wrap(buffer, offset, SHORT_BYTE_SIZE).getShort();
    }
    
    private static final int INT_BYTE_SIZE = 4;
    private static final int SHORT_BYTE_SIZE = 2;    
}
