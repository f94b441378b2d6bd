/*
 * Wraps a short as two big-endian bytes through TypeConverter, and can rebuild a short from any
 * serializer that is at most two bytes long.
 */
package com.intel.dal.common.core.serialization;

import com.intel.langutil.TypeConverter;

public final class ShortSerializer extends Serializer {

    private short _value;

    public ShortSerializer(short value) {
    	_value = value;
    }
    
    public short getValue()
    {
    	return _value;
    }
    
    public static ShortSerializer createFrom(Serializer serializer)
    {
        if (serializer == null) 
        {
            throw new NullPointerException("Short cannot be null.");
        }

        // If serializer is of ShortSerializer type then there is no need to do conversion, just return
        if (serializer instanceof ShortSerializer) 
        {
            return (ShortSerializer)serializer;
        }

        int size = serializer.size();
        // Four-byte serializers such as IntSerializer or BooleanSerializer are rejected here, even
        // when their value is small.
        if (size > Short.BYTES) 
        {
            throw new IllegalArgumentException("Value not short.");
        }

        byte[] buffer = new byte[Short.BYTES];
        // A one-byte source lands in the second byte after a zero first byte, so the byte 0x80
        // reads back as 128, not as a negative number.
        serializer.writeObject(buffer, buffer.length - size);

        return new ShortSerializer(TypeConverter.bytesToShort(buffer, 0));
    }

    @Override
    public int size() 
    {
        return Short.BYTES;
    }

    @Override
    public int writeObject(byte[] buffer, int offset)
    {
        return TypeConverter.shortToBytes(_value, buffer, offset);
    }
}
