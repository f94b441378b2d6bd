/*
 * Encodes a boolean as a four-byte int, 1 for true and 0 for false, and reuses IntSerializer both
 * to write it and to read it back.
 */
package com.intel.dal.common.core.serialization;

public final class BooleanSerializer extends Serializer {
    private static int booleanToInt(boolean value) 
    {
        return value ? 1 : 0;
    }

    private static boolean intToBoolean(int value) 
    {
        // Any nonzero int counts as true, so 2 or -1 read back as true.
        return value != 0;
    }
    
    private boolean _value;

    public BooleanSerializer(boolean value) 
    {
    	_value = value;
    }
    
    public boolean getValue()
    {
    	return _value;
    }
    
    public static BooleanSerializer createFrom(Serializer serializer) 
    {
        if (serializer == null) 
        {
            throw new NullPointerException("Boolean cannot be null.");
        }

        if (serializer instanceof BooleanSerializer) 
        {
            return (BooleanSerializer)serializer;
        }

        // A null serializer throws, as above. Any other serializer is first widened to an int, so
        // it must be at most four bytes long.
        return new BooleanSerializer(intToBoolean(IntSerializer.createFrom(serializer).getValue()));
    }

    @Override
    public int size() {
        return Integer.BYTES;
    }

    @Override
    public int writeObject(byte[] buffer, int offset) {
        return (new IntSerializer(booleanToInt(_value))).writeObject(buffer, offset);
    }
}
