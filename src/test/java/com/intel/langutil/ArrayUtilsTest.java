/*
 * Checks ArrayUtils' searching, comparing and range checking within given ranges, and that
 * TypeConverter reads and writes integers big-endian.
 */
package com.intel.langutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrayUtilsTest {
    @Test
    public void findGivesTheIndexInTheWholeArrayWithinTheSearchedRange() {
        short[] tags = {1, 5, 2, 5};
        // Searching two entries from index 2 finds 5 at 3, its index in the whole array, not 1
        // within the range. The whole array yields the first match at 1, and the range holding
        // only tags[2] yields -1.
        assertEquals(3, ArrayUtils.findInShortArray(new short[]{5}, 0, 1, tags, 2, 2));
        assertEquals(1, ArrayUtils.findInShortArray(new short[]{5}, 0, 1, tags, 0, 4));
        assertEquals(-1, ArrayUtils.findInShortArray(new short[]{5}, 0, 1, tags, 2, 1));
        // A start equal to the array's length throws even with nothing to search, unlike
        // checkByteArrayRange, which accepts start 3 and length 0 on three bytes.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> ArrayUtils.findInShortArray(new short[]{5}, 0, 1, tags, 4, 0));
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> ArrayUtils.findInShortArray(new short[]{5}, 0, 1, tags, 2, 3));
    }

    @Test
    public void compareAndRangeChecksStayInsideTheirRanges() {
        byte[] a = {1, 2, 3};
        // Compares two bytes from offset 1 in each array: 2, 3 against 2, 3. From offset 0 the
        // first bytes, 1 and 9, differ.
        assertTrue(ArrayUtils.compareByteArray(a, 1, new byte[]{9, 2, 3}, 1, 2));
        assertFalse(ArrayUtils.compareByteArray(a, 0, new byte[]{9, 2, 3}, 0, 3));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ArrayUtils.compareByteArray(a, 0, a, 0, -1));
        ArrayUtils.checkByteArrayRange(a, 3, 0);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ArrayUtils.checkByteArrayRange(a, 2, 2));
    }

    @Test
    public void typeConverterIsBigEndian() {
        byte[] buffer = new byte[5];
        // Returns the count of bytes written, 4, after placing 01 02 03 04 from offset 1.
        assertEquals(4, TypeConverter.intToBytes(0x01020304, buffer, 1));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4}, buffer);
        assertEquals(0x01020304, TypeConverter.bytesToInt(buffer, 1));
        // Reads as signed, so ff fe gives -2.
        assertEquals(-2, TypeConverter.bytesToShort(new byte[]{(byte) 0xff, (byte) 0xfe}, 0));
    }
}
