/*
 * Checks TlvDictionary's wire form: a two-byte tag, a two-byte length and then the value, all
 * big-endian, written in insertion order. It also checks parsing from a BufferView that may start
 * inside a larger array, with repeated tags kept in order, and the rejection of lengths that are
 * cut short, run past the view, or are negative. Further cases cover typed reads through the
 * serializers with their size limits, and BufferView's range checks, partitions and equality by
 * content.
 */
package com.intel.dal.common.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.intel.dal.common.core.serialization.AsciiStringSerializer;
import com.intel.dal.common.core.serialization.BooleanSerializer;
import com.intel.dal.common.core.serialization.IntSerializer;
import com.intel.dal.common.core.serialization.Serializer;
import com.intel.dal.common.core.serialization.ShortSerializer;
import com.intel.dal.common.core.serialization.Utf8StringSerializer;

import org.junit.Test;

/** The TLV layout, the views it parses into, and the serializers its values go through. */
public class TlvDictionaryTest {
    /**
     * Casts each int to a byte, so values such as 0xff can be written without a cast each.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private static BufferView view(int... values) {
        return BufferView.createFrom(bytes(values));
    }

    @Test
    public void writesTagLengthValueBigEndianInOrder() {
        TlvDictionary dictionary = new TlvDictionary(0);
        dictionary.add((short) 0x7c04, view(1, 2, 3));
        dictionary.add((short) 1, 0x01020304);
        // A null serializer still writes its tag, with length 0 and no value bytes.
        dictionary.add((short) 2, (Serializer) null);
        // 4+3 for the view entry, 4+4 for the int, 4+0 for the null entry: 19 bytes.
        assertEquals(19, dictionary.size());
        assertArrayEquals(bytes(0x7c, 0x04, 0, 3, 1, 2, 3, 0, 1, 0, 4, 1, 2, 3, 4, 0, 2, 0, 0), dictionary.writeObject());
    }

    @Test
    public void parsesRepeatedTagsInOrderFromAViewInsideALargerArray() {
        byte[] array = bytes(0xff, 0xff, 0, 5, 0, 1, 0xaa, 0, 5, 0, 2, 0xbb, 0xcc, 0, 6, 0, 0, 0xff);
        // The view starts at offset 2 and spans 15 bytes: tag 5 with one byte, tag 5 with two
        // bytes, and tag 6 with none (5+6+4), leaving out the 0xff bytes on either side.
        TlvDictionary dictionary = TlvDictionary.createFrom(BufferView.createFrom(array, 2, 15));
        // With a repeated tag, getBuffer gives the first value and getAllBuffersFor gives all of
        // them in order.
        assertEquals(view(0xaa), dictionary.getBuffer((short) 5));
        BufferView[] all = dictionary.getAllBuffersFor((short) 5);
        assertEquals(2, all.length);
        assertEquals(view(0xbb, 0xcc), all[1]);
        assertEquals(0, dictionary.getBuffer((short) 6).size());
        assertFalse(dictionary.containsTag((short) 7));
        // Absent tags throw IllegalArgumentException rather than giving null; containsTag is the
        // check to use first.
        assertThrows(IllegalArgumentException.class, () -> dictionary.getBuffer((short) 7));
        assertThrows(IllegalArgumentException.class, () -> dictionary.getAllBuffersFor((short) 7));
    }

    @Test
    public void rejectsTruncatedOverLongAndNegativeLengths() {
        // Cases in order: a header cut off after three bytes; a length of 2 that runs past a
        // five-byte view even though the array holds the bytes; a length of 9 with one byte left;
        // and 0x8000, which is negative as a signed short.
        assertThrows(IllegalArgumentException.class, () -> TlvDictionary.createFrom(view(0, 5, 0)));
        assertThrows(IllegalArgumentException.class,
                () -> TlvDictionary.createFrom(BufferView.createFrom(bytes(0, 5, 0, 2, 0xaa, 0xbb), 0, 5)));
        assertThrows(IllegalArgumentException.class, () -> TlvDictionary.createFrom(view(0, 5, 0, 9, 0xaa)));
        assertThrows(IllegalArgumentException.class, () -> TlvDictionary.createFrom(view(0, 5, 0x80, 0)));
    }

    @Test
    public void readsTypedValuesNarrowingWhereTheyFit() {
        // Entries: tag 1 holds ff ff, tag 2 holds the four-byte value 2, tag 3 holds "AB", and tag
        // 4 holds the UTF-8 bytes of é.
        TlvDictionary dictionary = TlvDictionary.createFrom(view(0, 1, 0, 2, 0xff, 0xff, 0, 2, 0, 4, 0, 0, 0, 2,
                0, 3, 0, 2, 0x41, 0x42, 0, 4, 0, 2, 0xc3, 0xa9));
        // ff ff reads as 65535, not -1, so a two-byte value is widened as unsigned. A non-zero
        // value such as 2 counts as true.
        assertEquals(65535, dictionary.getInt((short) 1));
        assertTrue(dictionary.getBoolean((short) 2));
        assertEquals("AB", dictionary.getString((short) 3));
        assertEquals("\u00e9", dictionary.getUtf8String((short) 4));
        // A value longer than the type throws, while a shorter one is accepted, so 0x7f alone
        // gives a short of 127. Null throws for IntSerializer but gives an empty string for
        // AsciiStringSerializer.
        assertThrows(IllegalArgumentException.class, () -> IntSerializer.createFrom(view(1, 2, 3, 4, 5)));
        assertThrows(NullPointerException.class, () -> IntSerializer.createFrom(null));
        assertEquals(127, ShortSerializer.createFrom(view(0x7f)).getValue());
        assertThrows(IllegalArgumentException.class, () -> ShortSerializer.createFrom(view(1, 2, 3)));
        assertFalse(BooleanSerializer.createFrom(view(0, 0, 0, 0)).getValue());
        assertEquals("", AsciiStringSerializer.createFrom(null).getValue());
    }

    @Test
    public void writesEachSerializerInItsOwnSize() {
        assertArrayEquals(bytes(1, 2), new ShortSerializer((short) 0x0102).writeObject());
        assertArrayEquals(bytes(0, 0, 0, 1), new BooleanSerializer(true).writeObject());
        AsciiStringSerializer ascii = new AsciiStringSerializer("A\u00e9");
        assertEquals(2, ascii.size());
        // The é has no ASCII byte and is written as 0x3f, '?', so the ASCII size stays one byte
        // per character.
        assertArrayEquals(bytes(0x41, 0x3f), ascii.writeObject());
        Utf8StringSerializer utf8 = new Utf8StringSerializer("\u00e9");
        // The size counts encoded bytes, so é takes two in UTF-8.
        assertEquals(2, utf8.size());
        assertArrayEquals(bytes(0xc3, 0xa9), utf8.writeObject());
        // Writing an int into a view of three bytes fails with the array's own index error, not
        // with an argument check.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> new IntSerializer(1).writeObject(BufferView.createFrom(new byte[3])));
    }

    @Test
    public void bufferViewChecksRangesAndPartitionsRelativeToItself() {
        byte[] array = bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        // Rejects a negative start, a start past the end, a negative length, and 8+3 running past
        // ten bytes. A start at the end with length 0 is allowed.
        assertThrows(IllegalArgumentException.class, () -> BufferView.createFrom(array, -1, 0));
        assertThrows(IllegalArgumentException.class, () -> BufferView.createFrom(array, 11, 0));
        assertThrows(IllegalArgumentException.class, () -> BufferView.createFrom(array, 0, -1));
        assertThrows(IllegalArgumentException.class, () -> BufferView.createFrom(array, 8, 3));
        // Both an empty range and a null array give the one shared emptyBuffer instance.
        assertSame(BufferView.emptyBuffer, BufferView.createFrom(array, 10, 0));
        assertSame(BufferView.emptyBuffer, BufferView.createFrom((byte[]) null));

        BufferView view = BufferView.createFrom(array, 4, 6);
        // Indexes are relative to the view, so byteAt(0) is array[4], and index 6 is one past its
        // six bytes.
        assertEquals(4, view.byteAt(0));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> view.byteAt(6));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> view.byteAt(-1));
        // Partition offsets are relative to the view too: 4+2 gives array bytes 6 to 8. A
        // partition at offset 4 with length 3 would end at 7, past the view's six bytes, and a
        // partition of the whole view returns the view itself.
        BufferView partition = view.createPartition(2, 3);
        assertArrayEquals(bytes(6, 7, 8), partition.copyBytes());
        assertThrows(IllegalArgumentException.class, () -> view.createPartition(4, 3));
        assertSame(view, view.createPartition(0, 6));
    }

    @Test
    public void bufferViewsAreEqualByContent() {
        // The partition covers 6, 7, 8 of a larger array, yet it equals and hashes like a view
        // that owns just those bytes.
        BufferView partition = BufferView.createFrom(bytes(9, 6, 7, 8), 1, 3);
        assertEquals(view(6, 7, 8), partition);
        assertEquals(view(6, 7, 8).hashCode(), partition.hashCode());
        assertNotEquals(view(6, 7), partition);
        assertNotEquals(view(6, 7, 9), partition);
        // areEqual treats two nulls as equal and null against a view as not equal.
        assertTrue(BufferView.areEqual(null, null));
        assertFalse(BufferView.areEqual(partition, null));
    }
}
