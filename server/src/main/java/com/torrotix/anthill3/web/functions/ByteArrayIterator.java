/*
 * Moves over a caller's byte[] forwards and backwards as a ListIterator of Byte, with set()
 * storing into that same array. The cursor index sits between elements, and lastIndex remembers
 * the slot that next() or previous() returned last, which set() overwrites. add and remove always
 * throw, since the array length is fixed.
 */
package com.torrotix.anthill3.web.functions;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class ByteArrayIterator
    implements ListIterator<Byte>
{
    private final byte[] array;
    private int index;
    /**
     * Holds -1 before any move, so set() called first hits the bounds check and throws
     * IllegalStateException.
     */
    private int lastIndex = -1;

    public ByteArrayIterator(
        byte[] array)
    {
        if (array == null) {
            throw new NullPointerException("array");
        }

        this.array = array;
    }

    public boolean hasNext() {
        return index < array.length;
    }

    public Byte next() {
        try {
            Byte result = new Byte(array[index]);

            // lastIndex and index change only once the element is read, so an exhausted next()
            // changes neither.
            lastIndex = index;
            index++;
            return result;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    public void remove() {
        throw new UnsupportedOperationException("remove");
    }

    public void add(
        Byte o)
    {
        throw new UnsupportedOperationException("add");
    }

    public boolean hasPrevious() {
        return index > 0;
    }

    public int nextIndex() {
        return index;
    }

    public Byte previous() {
        // With index 0 this is -1 and the read fails into NoSuchElementException. With index 2, it
        // returns slot 1 and leaves index and lastIndex at 1, so next() would return slot 1 again.
        int prevIndex = index - 1;

        try {
            Byte result = new Byte(array[prevIndex]);

            index = prevIndex;
            lastIndex = prevIndex;
            return result;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    public int previousIndex() {
        return index - 1;
    }

    public void set(
        Byte v)
    {
        if (v == null) {
            throw new NullPointerException();
        }

        set(v.byteValue());
    }

    public void set(
        byte v)
    {
        try {
            array[lastIndex] = v;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalStateException();
        }
    }
}
