/*
 * Converts between a Java string and its UTF-8 bytes. The bytes are encoded once in the
 * constructor and kept in a BufferView, which then answers size and performs the write. createFrom
 * decodes the bytes of another serializer into a new instance.
 */
package com.intel.dal.common.core.serialization;

import com.intel.dal.common.core.BufferView;
import com.intel.util.NotSupportedException;

import java.io.UnsupportedEncodingException;

/**
 * 0xxxxxxx - one byte UTF-8 character code.
 * 110xxxxx 10xxxxxx -two bytes UTF-8 character code.
 * 1110xxxx 10xxxxxx 10xxxxxx -three bytes UTF-8 character code.
 * 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx -four bytes UTF-8 character code.
 */
public final class Utf8StringSerializer extends Serializer {

    private String _value;
    /**
     * Holds the encoded form of _value, fixed at construction. Size counts bytes, not characters,
     * so "é" has size 2.
     */
    private BufferView _utf8ByteValue;

    public Utf8StringSerializer(String value) {
        _value = value != null ? value : "";
        try {
            _utf8ByteValue = BufferView.createFrom(_value.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) 
        {
            throw new NotSupportedException("UTF-8 Character Set Not supported.");
        }
    }
    
    public String getValue()
    {
    	return _value;
    }

    public static Utf8StringSerializer createFrom(Serializer serializer) 
    {
        if (serializer == null) 
        {
            // A null serializer gives an empty string, the same as a null constructor argument.
            return new Utf8StringSerializer("");
        }

        if (serializer instanceof Utf8StringSerializer) 
        {
            return (Utf8StringSerializer)serializer;
        }

        BufferView buffView = BufferView.createFrom(serializer);

        try 
        {
            // Because the bytes are decoded and then re-encoded, the result can differ from the
            // source when the source holds sequences that are not valid UTF-8.
            return new Utf8StringSerializer(new String(buffView.buffer,
                                                       buffView.offset,
                                                       buffView.viewLength, "UTF-8"));
        } 
        catch (UnsupportedEncodingException e) 
        {
            throw new NotSupportedException("UTF-8 Character Set Not supported.");
        }
    }

    @Override
    public int size() 
    {
        return _utf8ByteValue.size();
    }

    @Override
    public int writeObject(byte[] buffer, int offset) 
    {
        return _utf8ByteValue.writeObject(buffer, offset);
    }
}
