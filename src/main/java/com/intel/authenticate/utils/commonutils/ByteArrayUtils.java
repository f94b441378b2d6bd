/*
 * Static helpers that join two byte arrays into a new one, or copy a range of one array into a
 * fresh array, leaving the source arrays unchanged.
 */
package com.intel.authenticate.utils.commonutils;

public class ByteArrayUtils {

    public static byte[] mergeArrays(byte[] mergeArray1, byte[] mergeArray2) {

        byte[] allByteArray = new byte[mergeArray1.length + mergeArray2.length];

        int currentIndex = 0;

        System.arraycopy(mergeArray1, 0, allByteArray, currentIndex, mergeArray1.length);
        currentIndex+=mergeArray1.length;
        System.arraycopy(mergeArray2, 0, allByteArray, currentIndex, mergeArray2.length);

        return allByteArray;
    }

    /**
     * Copies from offset to the end of the array; an offset equal to b.length gives an empty
     * array.
     */
    public static byte[] subbytes(byte[] b, int offset) {
        return subbytes(b, offset, b.length);
    }

    /**
     * end is exclusive, so subbytes(b, 2, 5) returns the 3 bytes b[2], b[3] and b[4]; an end below
     * offset makes the result size negative and throws NegativeArraySizeException.
     */
    public static byte[] subbytes(byte[] b, int offset, int end) {
        byte[] result = new byte[end - offset];
        getBytes(b, offset, end, result, 0);
        return result;
    }

    private static void getBytes(byte[] data, int start, int end, byte[] dest, int destPos) {
        int length = end - start;
        System.arraycopy(data, start, dest, destPos, length);
    }
}
