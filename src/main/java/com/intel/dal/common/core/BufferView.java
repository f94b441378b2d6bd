/*
 * Describes a window, given as an offset and a length, over a byte array that it holds without
 * copying. It serialises the window by copying those bytes out. The factory methods check the
 * range and return the single shared emptyBuffer for null input or a zero length. Equality and
 * hashing look only at the bytes inside the window, so views over different arrays with the same
 * content are equal.
 */
package com.intel.dal.common.core;

import com.intel.dal.common.core.serialization.Serializer;
import com.intel.langutil.ArrayUtils;

public final class BufferView extends Serializer {

    /**
     * Shared zero-length view that the factories return for null input or a zero length.
     */
    public static final BufferView emptyBuffer = new BufferView(new byte[0], 0, 0);

    /**
     * Null-aware equality: two nulls are equal, and a null is never equal to a view.
     */
    public static boolean areEqual(BufferView b1, BufferView b2) {
        if (b1 == null) {
            return (b2 == null);
        }
        if (b2 == null) {
            return false;
        }
        return b1.equals(b2);
    }

    /**
     * A BufferView is returned as it is. Any other serializer is written out once through its
     * no-argument writeObject, and the resulting array is wrapped.
     */
    public static BufferView createFrom(Serializer serializer) {
        if (serializer == null) {
            return emptyBuffer;
        }
        if (serializer instanceof BufferView) {
            return (BufferView)serializer;
        }
        return createFrom(serializer.writeObject());
    }

    public static BufferView createFrom(byte[] buffer) {
        if (buffer == null) {
            return emptyBuffer;
        }
        return createFrom(buffer, 0, buffer.length);
    }

    public static BufferView createFrom(byte[] buffer, int offset, int viewLength) {
        if(buffer == null) {
            return emptyBuffer;
        }
        // Validation runs before the zero-length check, so a bad offset throws even when
        // viewLength is 0.
        validateRange(buffer, offset, viewLength);
        if(viewLength == 0) {
            return emptyBuffer;
        }
        return new BufferView(buffer, offset, viewLength);
    }

    /**
     * Uses the same 31-multiplier scheme as Arrays.hashCode, limited to count bytes starting at
     * offset. Bytes are added with their sign, so 0xFF counts as -1.
     */
    private static int hashCode(byte[] array, int offset, int count) {
        int h = 1;
        for(int i = 0; i < count; ++i) {
            h = 31 * h + array[offset + i];
        }
        return h;
    }

    /**
     * offset may equal buffer.length, which only a zero-length view can use. For example, length
     * 10, offset 10 and viewLength 0 passes.
     */
    public static void validateRange(byte[] buffer, int offset, int viewLength) {
        if(offset < 0 || offset > buffer.length) {
            throw new IllegalArgumentException("Offset outside of array boundries");
        }
        if(viewLength < 0) {
            throw new IllegalArgumentException("ViewLength must not be negative.");
        }
        if(offset + viewLength > buffer.length) {
            throw new IllegalArgumentException("Length outside array boundries");
        }
    }

    private BufferView(byte[] buffer, int offset, int viewLength) {
        this.buffer = buffer;
        this.offset = offset;
        this.viewLength = viewLength;
    }

    public byte byteAt(int index) {
        if (index < 0 || index >= viewLength) {
            throw new ArrayIndexOutOfBoundsException(
                    "Index " + index + " outside boundaries of BufferView with size: " + viewLength);
        }
        return this.buffer[this.offset + index];
    }

    /**
     * index is absolute in the backing array, not relative to the view: a view at offset 4 with
     * length 3 contains indices 4, 5 and 6.
     */
    public boolean containsIndex(int index) {
        return (index >= offset && index < offset + viewLength);
    }

    public byte[] copyBytes() {
        byte[] copiedBuffer = new byte[viewLength];

        ArrayUtils.copyByteArray(this.buffer, this.offset, copiedBuffer, 0, viewLength);

        return copiedBuffer;
    }



    /**
     * newOffset is relative to this view, and the first and last bytes are checked in absolute
     * terms. For a view at offset 4 with length 6, createPartition(2, 3) checks indices 6 and 8
     * and returns a view at offset 6 with length 3. A length of 0 checks the index just before the
     * start.
     */
    public BufferView createPartition(int newOffset, int length) {

        int globalNewOffset = this.offset + newOffset;

        if(!containsIndex(globalNewOffset) || !containsIndex(globalNewOffset + length - 1)) {
            throw new IllegalArgumentException("Partition not contained within buffer.");
        }
        // A partition covering the whole view returns this view itself rather than a new one.
        if(globalNewOffset == this.offset && length == this.viewLength) {
            return this;
        }
        return BufferView.createFrom(buffer, this.offset + newOffset, length);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof BufferView)) {
            return false;
        }
        BufferView other = (BufferView) obj;
        if(this.viewLength != other.viewLength) {
            return false;
        }

        // The lengths already match, so viewLength bytes are compared from each view's own offset.
        return ArrayUtils.compareByteArray(this.buffer, this.offset, other.buffer, other.offset, this.viewLength);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Mixes the content hash with the length, so both take part in the result.
        return prime * (prime + hashCode(this.buffer, this.offset, this.viewLength)) + this.viewLength;
    }

    @Override
    public int size() {
        return viewLength;
    }

    @Override
    public int writeObject(byte[] buffer, int offset) {
        ArrayUtils.copyByteArray(this.buffer, this.offset, buffer, offset, viewLength);
        return viewLength;
    }

    /**
     * The backing array is shared, not copied, so changes to it show through every view over it.
     */
    public final byte[] buffer;
    public final int offset;
    public final int viewLength;
}
