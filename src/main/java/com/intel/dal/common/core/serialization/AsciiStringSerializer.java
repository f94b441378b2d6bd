/*
 * Converts between a Java string and its US-ASCII byte form within the Serializer family. The
 * constructor or createFrom produces an instance, size tells the caller how many bytes to reserve,
 * and writeObject encodes the string and copies the bytes into the caller's buffer.
 */
package com.intel.dal.common.core.serialization;

import com.intel.dal.common.core.BufferView;
import com.intel.langutil.ArrayUtils;
import com.intel.util.NotSupportedException;

import java.io.UnsupportedEncodingException;

/**
 * Serializes a string as US-ASCII bytes.
 */
public final class AsciiStringSerializer extends Serializer {
    private String _value;

    public AsciiStringSerializer(String value) 
    {
        // A null string is stored as empty, so size and writeObject never see null.
        _value = value != null ? value : "";
    }

    public String getValue()
    {
    	return _value;
    }
    
    public static AsciiStringSerializer createFrom(Serializer serializer)
    {
        if (serializer == null) 
        {
            // A null serializer yields an empty string rather than an error, unlike the numeric
            // serializers.
            return new AsciiStringSerializer("");
        }

        if (serializer instanceof AsciiStringSerializer)
        {
        	return (AsciiStringSerializer)serializer;
        }
        
        // Any other serializer is decoded from the bytes its BufferView spans: viewLength bytes,
        // starting at offset.
        BufferView buffView = BufferView.createFrom(serializer);

        try 
        {
            return new AsciiStringSerializer(new String(
                buffView.buffer, buffView.offset, buffView.viewLength, "US-ASCII"));
        } 
        catch (UnsupportedEncodingException e) 
        {
            throw new NotSupportedException("US-ASCII Character Set Not supported.");
        }
    }

    @Override
    public int size()
    {
    	return _value.length();
    }

    @Override
    public int writeObject(byte[] buffer, int offset) {
        byte[] byteString;
        try 
        {
            byteString = _value.getBytes("US-ASCII");
        } 
        catch (UnsupportedEncodingException e) 
        {
            throw new NotSupportedException("US-ASCII Character Set Not supported.");
        }

        ArrayUtils.copyByteArray(byteString, 0, buffer, offset, byteString.length);
        return byteString.length;
    }}
