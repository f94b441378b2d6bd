/*
 * Base class for types that write themselves as bytes. Subclasses give size and the write at an
 * offset, and the helpers here check for room or allocate a buffer.
 */
package com.intel.dal.common.core.serialization;

import com.intel.dal.common.core.BufferView;

public abstract class Serializer {

    public int writeObject(BufferView buffView) {
        // The size check runs first, so a view that is too small fails before any byte is written.
        if (size() > buffView.viewLength) {
            throw new ArrayIndexOutOfBoundsException(
                "BufferView to small as target for serialization.");
        }

        return writeObject(buffView.buffer, buffView.offset);
    }

    public abstract int writeObject(byte[] buffer, int offset);

    public byte[] writeObject() {
        byte[] buffer = new byte[size()];
        writeObject(buffer, 0);
        return buffer;
    }

    public abstract int size();
}
