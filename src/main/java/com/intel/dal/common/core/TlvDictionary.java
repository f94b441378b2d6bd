/*
 * Keeps an ordered list of tag/value pairs, in which one tag may appear several times. It encodes
 * the list as a run of entries, each a 2-byte tag, a 2-byte length and the value bytes. Parsing
 * stores each value as a BufferView over the input array, so value bytes are copied only when read
 * through a typed getter or written out. Typed getters read the first entry for a tag through the
 * matching serializer. _tags and _values grow together and stay parallel, and _size counts the
 * slots in use. Because the dictionary is itself a Serializer, it can be nested as a value inside
 * another dictionary.
 */
package com.intel.dal.common.core;

import com.intel.dal.common.core.serialization.AsciiStringSerializer;
import com.intel.dal.common.core.serialization.BooleanSerializer;
import com.intel.dal.common.core.serialization.ISerializable;
import com.intel.dal.common.core.serialization.IntSerializer;
import com.intel.dal.common.core.serialization.Serializer;
import com.intel.dal.common.core.serialization.Utf8StringSerializer;
import com.intel.langutil.ArrayUtils;
import com.intel.langutil.TypeConverter;

public final class TlvDictionary extends Serializer implements ISerializable {

    private static final int DEFAULT_INITIAL_CAPACITY = 5;
    /**
     * One-element search key reused by every lookup, so lookups allocate nothing but share this
     * array within an instance.
     */
    private final short[] _findArg = new short[1];

    /**
     * Equals the length of both _tags and _values.
     */
    private int _capacity;
    private short[] _tags;
    private Serializer[] _values;

    private int _size = 0;

    public TlvDictionary() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    /**
     * A capacity of 0 works, because the first add grows it to 1; a negative capacity throws
     * NegativeArraySizeException.
     */
    public TlvDictionary(int initialCapacity) {
        _capacity = initialCapacity;
        _tags = new short[_capacity];
        _values = new Serializer[_capacity];
    }

    private void addNewElement(short tag, Serializer value) {
        this.ensureCapacity();

        // A null value is stored as the empty buffer, so size() and writeObject never meet a null
        // and the entry encodes with length 0.
        Serializer resolvedValue = (value == null ? BufferView.emptyBuffer : value);

        this._tags[this._size] = tag;
        this._values[this._size] = resolvedValue;
        this._size++;
    }

    public static TlvDictionary createFrom(BufferView buffer) {
        TlvDictionary dictionary = new TlvDictionary(DEFAULT_INITIAL_CAPACITY);
        TlvDictionary.parse(buffer, dictionary);
        return dictionary;
    }

    /**
     * documentSize only sets the starting capacity; further entries still grow the arrays.
     */
    public static TlvDictionary createFrom(BufferView buffer, int documentSize) {
        TlvDictionary dictionary = new TlvDictionary(documentSize);
        TlvDictionary.parse(buffer, dictionary);
        return dictionary;
    }

    private void ensureCapacity() {
        if(this._size < this._capacity) {
            return;
        }

        // Grows by half plus one: 5 becomes 8, 1 becomes 2 and 0 becomes 1, so growth never stalls
        // at small sizes.
        int newCapacity = this._capacity + (this._capacity / 2) + 1;
        short[] newTags = new short[newCapacity];
        Serializer[] newValues = new Serializer[newCapacity];

        ArrayUtils.copyShortArray(_tags, 0, newTags, 0, _size);
        System.arraycopy(_values, 0, newValues, 0, _size);

        this._tags = newTags;
        this._values = newValues;
        this._capacity = newCapacity;
    }

    /**
     * Searches _tags from startingAt up to _size; callers treat the result as an index into _tags,
     * with -1 meaning no match.
     */
    private int findNextIndexOf(short key, int startingAt) {
        if(this._size == 0) {
            return -1;
        }
        if(startingAt >= this._size) {
            return -1;
        }

        _findArg[0] = key;

        return ArrayUtils.findInShortArray(_findArg, 0, 1, this._tags, startingAt, _size - startingAt);
    }

    /**
     * Returns only the first entry with the tag. A missing tag throws, and the tag is printed in
     * hex after sign extension, so (short)0x8001 appears as ffff8001.
     */
    private Serializer getElementFor(short tag) {
        int i = findNextIndexOf(tag, 0);
        if(i == -1) {
            throw new IllegalArgumentException("[" + Integer.toHexString(tag) + "] not found.");
        }
        return _values[i];
    }

    /**
     * Counts matches by searching again just past each hit until the search returns -1.
     */
    private int getTagInstanceCount(short tag) {
        int instanceCount = 0;

        int startIndex = 0;

        while(true) {
            int index = this.findNextIndexOf(tag, startIndex);
            if (index == -1) {
                break;
            }
            instanceCount++;
            startIndex = index + 1;
        }

        return instanceCount;
    }

    /**
     * Four header bytes per entry: two for the tag and two for the length.
     */
    private static int getTlvEncodedSizeOf(Serializer value) {
        return 4 + value.size();
    }

    /**
     * Indices are absolute within buffer.buffer. Each entry moves index forward by 4 plus its
     * length, and the loop stops exactly at endIndex.
     */
    private static void parse(BufferView buffer, TlvDictionary dictionary) {
        int startIndex = buffer.offset;
        int endIndex = buffer.offset + buffer.viewLength;
        int index = startIndex;

        while (index < endIndex) {
            // The whole 4-byte header must fit before anything is read.
            if (index + 4 > endIndex) {
                throw new IllegalArgumentException("Unexpectedly reached end of internal buffer");
            }

            short tag = TypeConverter.bytesToShort(buffer.buffer, index);
            index += 2;

            // The length is a signed short, so a stored value above 32767 reads as negative, and
            // validateRange inside createFrom rejects it.
            short length = TypeConverter.bytesToShort(buffer.buffer, index);
            index += 2;

            // createFrom checks against the whole backing array rather than endIndex, so a value
            // that runs past this view is only caught by the check below, after it has been added.
            BufferView value = BufferView.createFrom(buffer.buffer, index, length);
            index += length;

            dictionary.add(tag, value);

            if (index > endIndex) {
                throw new IllegalArgumentException("Buffer ended unexpectedly.");
            }
        }
    }

    private static int writeTlvTo(short tag, Serializer value, byte[] buffer, int offset) {

        TypeConverter.shortToBytes(tag, buffer, offset);
        offset += 2;

        // The length field is the value size cast to short, matching the 4 + size used by size().
        TypeConverter.shortToBytes((short)value.size(), buffer, offset);
        offset += 2;

        // Returns the bytes written for this entry: the header plus the value.
        return 4 + value.writeObject(buffer, offset);
    }

    public void add(short tag, int value) {
        this.add(tag, new IntSerializer(value));
    }

    public void add(short tag, Serializer value) {
        this.addNewElement(tag, value);
    }

    /**
     * A plain String is stored as ASCII; addUtf8 stores UTF-8.
     */
    public void add(short key, String value) {
        this.addAscii(key, value);
    }

    public void add(short key, boolean value) {
        this.add(key, new BooleanSerializer(value));
    }

    public void addAscii(short key, String value) {
        this.add(key, new AsciiStringSerializer(value));
    }

    public void addUtf8(short key, String value) {
        this.add(key, new Utf8StringSerializer(value));
    }

    public boolean containsTag(short key) {
        return this.findNextIndexOf(key, 0) != -1;
    }

    /**
     * Nested dictionaries are described recursively. Only values are printed, not tags.
     */
    public void describeContents(StringBuffer buffer) {
        buffer.append("TlvDictionary[");
        for(int i = 0; i < this._size; ++i) {
            Serializer value = this._values[i];
            if(value instanceof TlvDictionary) {
                ((TlvDictionary)value).describeContents(buffer);
            }
            else {
                buffer.append(value.toString());
            }
            if(i < this._size - 1) {
                buffer.append(", ");
            }
        }
        buffer.append("]");
    }

    /**
     * Makes two passes, first counting and then collecting, and returns the values in insertion
     * order. Values that are not already views are serialised into new arrays by
     * BufferView.createFrom.
     */
    public BufferView[] getAllBuffersFor(short tag) {
        int instanceCount = getTagInstanceCount(tag);

        if (instanceCount == 0) {
            throw new IllegalArgumentException("[" + Integer.toHexString(tag) + "] not found.");
        }

        BufferView[] instances = new BufferView[instanceCount];
        int startIndex = 0;
        int sourceIndex;
        for(int i = 0; i < instanceCount; ++i) {
            sourceIndex = this.findNextIndexOf(tag, startIndex);
            instances[i] = BufferView.createFrom(this._values[sourceIndex]);
            startIndex = sourceIndex + 1;
        }
        return instances;
    }

    public String getAsciiString(short key) {
        return AsciiStringSerializer.createFrom(this.getElementFor(key)).getValue();
    }

    public boolean getBoolean(short key) {
        return BooleanSerializer.createFrom(this.getElementFor(key)).getValue();
    }

    /**
     * The first entry for the tag as a view; a parsed value comes back without copying.
     */
    public BufferView getBuffer(short key) {
        Serializer value = this.getElementFor(key);
        return BufferView.createFrom(value);
    }

    public int getCapacity() {
        return this._capacity;
    }

    public int getInt(short key) {
        return IntSerializer.createFrom(this.getElementFor(key)).getValue();
    }

    public Serializer getSerializer() {
        return this;
    }

    /**
     * Same as getAsciiString.
     */
    public String getString(short key) {
        return this.getAsciiString(key);
    }

    public String getUtf8String(short key) {
        return Utf8StringSerializer.createFrom(this.getElementFor(key)).getValue();
    }

    /**
     * Sums 4 plus the value size for each entry; two entries with 3-byte and 0-byte values give
     * 11.
     */
    public int size() {
        int sum = 0;

        for(int i = this._size - 1; i >= 0; --i)
            sum += getTlvEncodedSizeOf(this._values[i]);

        return sum;
    }

    /**
     * Writes the entries in insertion order. The array needs size() bytes free from offset, and
     * the return value equals size().
     */
    public int writeObject(byte[] buffer, int offset) {
        int originalOffset = offset;

        for(int i = 0; i < this._size; i++) {
            offset += writeTlvTo(this._tags[i], this._values[i], buffer, offset);
        }
        return offset - originalOffset;
    }
}
