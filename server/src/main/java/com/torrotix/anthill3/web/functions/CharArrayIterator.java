/*
 * Exposes a caller's char[] as a two-way ListIterator of Character and lets set() overwrite
 * elements in place, because the array itself is stored. index marks the gap before the next
 * element, and lastIndex marks the element most recently returned in either direction, which set()
 * writes. add and remove always throw, since an array cannot grow or shrink.
 */
package com.torrotix.anthill3.web.functions;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class CharArrayIterator
    implements ListIterator<Character>
{
    private final char[] array;
    private int index;
    /**
     * Starts at -1, so set() before any next() or previous() fails the bounds check and throws
     * IllegalStateException.
     */
    private int lastIndex = -1;

    public CharArrayIterator(
        char[] array)
    {
        if (array == null) {
            throw new NullPointerException("array");
        }

        this.array = array;
    }

    public boolean hasNext() {
        return index < array.length;
    }

    public Character next() {
        try {
            Character result = new Character(array[index]);

            // Positions are updated only after a successful read, so running off the end changes
            // no state.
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
        Character o)
    {
        throw new UnsupportedOperationException("add");
    }

    public boolean hasPrevious() {
        return index > 0;
    }

    public int nextIndex() {
        return index;
    }

    public Character previous() {
        // From index 0 this is -1 and the failed read becomes NoSuchElementException. For "abc"
        // after three next() calls, it yields 'c' at slot 2 and moves index and lastIndex to 2.
        int prevIndex = index - 1;

        try {
            Character result = new Character(array[prevIndex]);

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
        Character v)
    {
        if (v == null) {
            throw new NullPointerException();
        }

        set(v.charValue());
    }

    public void set(
        char v)
    {
        try {
            array[lastIndex] = v;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalStateException();
        }
    }
}
