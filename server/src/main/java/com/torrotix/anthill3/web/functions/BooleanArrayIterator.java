/*
 * Walks a caller's boolean[] in both directions as a ListIterator of Boolean. The array is kept by
 * reference, so set() writes straight into it. index is the cursor between elements, and lastIndex
 * is the slot last returned by next() or previous(), which set() targets. add and remove always
 * throw because an array cannot change length.
 */
package com.torrotix.anthill3.web.functions;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class BooleanArrayIterator
    implements ListIterator<Boolean>
{
    private final boolean[] array;
    private int index;
    /**
     * Stays -1 until the first next() or previous(), so an early set() fails the bounds check and
     * becomes IllegalStateException.
     */
    private int lastIndex = -1;

    public BooleanArrayIterator(
        boolean[] array)
    {
        if (array == null) {
            throw new NullPointerException("array");
        }

        this.array = array;
    }

    public boolean hasNext() {
        return index < array.length;
    }

    public Boolean next() {
        try {
            Boolean result = new Boolean(array[index]);

            // The cursor moves only after the read succeeds, so a failed next() leaves both
            // positions unchanged.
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
        Boolean o)
    {
        throw new UnsupportedOperationException("add");
    }

    public boolean hasPrevious() {
        return index > 0;
    }

    public int nextIndex() {
        return index;
    }

    public Boolean previous() {
        // At the start prevIndex is -1, which the array rejects, giving NoSuchElementException.
        // For length 3 after two next() calls, this returns slot 1 and sets index and lastIndex to
        // 1.
        int prevIndex = index - 1;

        try {
            Boolean result = new Boolean(array[prevIndex]);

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
        Boolean v)
    {
        if (v == null) {
            throw new NullPointerException();
        }

        set(v.booleanValue());
    }

    public void set(
        boolean v)
    {
        try {
            array[lastIndex] = v;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalStateException();
        }
    }
}
