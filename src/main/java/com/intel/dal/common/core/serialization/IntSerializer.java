/*
 * Wraps an int as four big-endian bytes through TypeConverter, and can rebuild an int from any
 * serializer that is at most four bytes long.
 */
package com.intel.dal.common.core.serialization;

import com.intel.langutil.TypeConverter;

public final class IntSerializer extends Serializer {
	
    public IntSerializer(int value) {
    	_value = value;
    }
    
    public int getValue()
    {
    	return _value;
    }
    
    public static IntSerializer createFrom(Serializer serializer) {
        if (serializer == null) {
            throw new NullPointerException("Integer cannot be null.");
        }

        // If serializer is of IntSerializer type then there is no need to do conversion, just return
        if (serializer instanceof IntSerializer) {
            return (IntSerializer)serializer;
        }

        int objSize = serializer.size();

        if (objSize > Integer.BYTES) {
            throw new IllegalArgumentException("Value not integer.");
        }

        byte[] buffer = new byte[Integer.BYTES];
        // A smaller value is written right-aligned into the zeroed buffer, so a two-byte 0x0102
        // becomes 00 00 01 02 and reads back as 258. A short of -1 becomes 65535 because no sign
        // is extended.
        serializer.writeObject(buffer, buffer.length - objSize);
        return new IntSerializer(TypeConverter.bytesToInt(buffer, 0));
    }

    @Override
    public int size() {
        return Integer.BYTES;
    }

    @Override
    public int writeObject(byte[] buffer, int offset) {
        return TypeConverter.intToBytes(_value, buffer, offset);
    }
    
    private int _value;
}
