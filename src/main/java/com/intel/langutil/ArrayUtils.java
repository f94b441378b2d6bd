/*
 * Array helpers for int, byte, short and boolean arrays. Copy and fill go straight to
 * System.arraycopy and Arrays.fill on the primitive arrays. Compare, range checks and search first
 * box the array, or a slice of it, into a List by reflection with toObjectList, then run one
 * generic routine. Each primitive type thus shares a single implementation, at the cost of copying
 * every element it covers.
 */
package com.intel.langutil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ArrayUtils 
{
    public static void copyIntArray(int[] src, int srcOffset, int[] dest, int destOffset, int length) {
        System.arraycopy(src, srcOffset, dest, destOffset, length);
    }

    public static void copyByteArray(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
        System.arraycopy(src, srcOffset, dest, destOffset, length);
    }

    public static void copyShortArray(short[] src, int srcOffset, short[] dest, int destOffset, int length) {
        System.arraycopy(src, srcOffset, dest, destOffset, length);
    }

    public static void copyBooleanArray(boolean[] src, int srcOffset, boolean[] dest, int destOffset, int length) {
        System.arraycopy(src, srcOffset, dest, destOffset, length);
    }

    public static void fillIntArray(int[] array, int offset, int length, int value) {
        // The end index is offset + length, exclusive. Arrays.fill throws when offset is negative,
        // when the end passes the array length, or when the end falls before offset.
        Arrays.fill(array, offset, offset + length, value);
    }

    public static void fillByteArray(byte[] array, int offset, int length, byte value) {
        Arrays.fill(array, offset, offset + length, value);
    }

    public static void fillShortArray(short[] array, int offset, int length, short value) {
        Arrays.fill(array, offset, offset + length, value);
    }

    public static void fillBooleanArray(boolean[] array, int offset, int length, boolean value) {
        Arrays.fill(array, offset, offset + length, value);
    }

    public static boolean compareIntArray(int[] src, int srcOffset, int[] dest, int destOffset, int length) {
        // Both whole arrays are boxed before comparing, even though only length elements from each
        // offset are read.
        return compareArray(toObjectList(src), srcOffset, toObjectList(dest), destOffset, length);
    }

    public static boolean compareByteArray(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
        return compareArray(toObjectList(src), srcOffset, toObjectList(dest), destOffset, length);
    }

    public static boolean compareShortArray(short[] src, int srcOffset, short[] dest, int destOffset, int length) {
        return compareArray(toObjectList(src), srcOffset, toObjectList(dest), destOffset, length);
    }

    public static boolean compareBooleanArray(boolean[] src, int srcOffset, boolean[] dest, int destOffset, int length) {
        return compareArray(toObjectList(src), srcOffset, toObjectList(dest), destOffset, length);
    }

    public static void checkIntArrayRange(int[] array, int offset, int length) {
        // The whole array is boxed only so that its size can be taken. A null array raises
        // NullPointerException inside toObjectList, before checkArrayRange's own null test is
        // reached.
        checkArrayRange(toObjectList(array), offset, length);
    }

    public static void checkByteArrayRange(byte[] array, int offset, int length) {
        checkArrayRange(toObjectList(array), offset, length);
    }

    public static void checkShortArrayRange(short[] array, int offset, int length) {
        checkArrayRange(toObjectList(array), offset, length);
    }

    public static void checkBooleanArrayRange(boolean[] array, int offset, int length) {
        checkArrayRange(toObjectList(array), offset, length);
    }

    public static int findInIntArray(int[] subBuffer, int subBufferOffset, int subBufferLength, int[] buffer, int bufferOffset, int bufferLength) {
        // Only the requested slices are boxed. bufferOffset is passed along so that the match
        // index comes back relative to the whole buffer.
        return findInArray(toObjectList(subBuffer, subBufferOffset, subBufferLength), toObjectList(buffer, bufferOffset, bufferLength), bufferOffset);
    }

    public static int findInByteArray(byte[] subBuffer, int subBufferOffset, int subBufferLength, byte[] buffer, int bufferOffset, int bufferLength) {
        return findInArray(toObjectList(subBuffer, subBufferOffset, subBufferLength), toObjectList(buffer, bufferOffset, bufferLength), bufferOffset);
    }

    public static int findInShortArray(short[] subBuffer, int subBufferOffset, int subBufferLength, short[] buffer, int bufferOffset, int bufferLength) {
        return findInArray(toObjectList(subBuffer, subBufferOffset, subBufferLength), toObjectList(buffer, bufferOffset, bufferLength), bufferOffset);
    }

    public static int findInBooleanArray(boolean[] subBuffer, int subBufferOffset, int subBufferLength, boolean[] buffer, int bufferOffset, int bufferLength) {
        return findInArray(toObjectList(subBuffer, subBufferOffset, subBufferLength), toObjectList(buffer, bufferOffset, bufferLength), bufferOffset);
    }

    // Finds subObjects within objects; the index found is shifted by offset, -1 if not found
    private static <T> int findInArray(List<T> subObjects, List<T> objects, int offset){
        // The index is first found within the slice. For example, buffer {1,2,3,4} searched from
        // offset 1 for length 3 gives [2,3,4]; the sub-array {3} matches at 1, and the method
        // returns 2. A zero-length sub-slice matches at 0, which gives the offset itself.
        int index = Collections.indexOfSubList(objects,subObjects) ;
        if(index!=-1)
            index+=offset;

        return index ;
    }

    private static <T> void checkArrayRange(List<T> array, int offset, int length) {
        if (array == null) {
            throw new NullPointerException("Array null");
        } else if (offset < 0 || length < 0 || offset + length > array.size()) {
            throw new ArrayIndexOutOfBoundsException("Array range invalid");
        }
    }

    private static <T> boolean compareArray(List<T> src, int srcOffset, List<T> dest, int destOffset, int length) {
        if (src == null || dest == null) {
            throw new NullPointerException("Source or destination array null");
        } else if (length < 0) {
            throw new ArrayIndexOutOfBoundsException("Invalid length");
        }

        boolean retValue = true;
        for (int i = 0; i < length; i++) {
            // equals runs before the && with retValue, so every element is visited even after a
            // mismatch. An offset plus length past the end of either list throws
            // IndexOutOfBoundsException from get.
            retValue = (src.get(srcOffset++).equals(dest.get(destOffset++))) && retValue;
        }
        return retValue;
    }

    private static <T> List<T> toObjectList(Object array) {
        // A null argument throws NullPointerException from getClass here.
        if (!array.getClass().isArray()) 
        {
            throw new RuntimeException("Not array type");
        }
    
        int length = Array.getLength(array);
        List<T> objList = new ArrayList<T>(length);
        
        for (int i = 0; i < length; i++) 
        {
            // Array.get boxes each primitive, so a byte array yields Byte elements, and equals
            // later compares values, not references.
            objList.add((T)Array.get(array, i));
        }
    
        return objList;
    }

    private static <T> List<T> toObjectList(Object array, int offset, int length) 
    {
        if (!array.getClass().isArray()) 
        {
            throw new RuntimeException("Not array type");
        }
        int arrayLength = Array.getLength(array);
        
        // offset must index an existing element even when length is 0, so any empty array is
        // rejected, and so is an offset equal to the array length.
        if (offset < 0 || offset >= arrayLength) 
        {
            throw new ArrayIndexOutOfBoundsException("Invalid offset for array.");
        } 
        else if (length < 0 || (offset + length) > arrayLength) 
        {
            throw new ArrayIndexOutOfBoundsException("Invalid length for array and offset.");
        }
    
        List<T> objList = new ArrayList<T>(length);
        for (int i = 0; i < length; i++) 
        {
            objList.add((T)Array.get(array, offset + i));
        }
    
        return objList;
    }
}
