/*
 * Runs over a caller's float[] forward or backward as a ListIterator of Float, with set() updating
 * the very array it was given. index is the cursor between elements, and lastIndex is the slot
 * that next() or previous() returned most recently, which set() replaces. add and remove always
 * throw, because an array has a fixed length.
 */
package com.torrotix.anthill3.web.functions;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class FloatArrayIterator
    implements ListIterator<Float>
{
    private final float[] array;
    private int index;
    /**
     * -1 means nothing has been returned yet, so set() in that state fails the bounds check and
     * throws IllegalStateException.
     */
    private int lastIndex = -1;

    public FloatArrayIterator(
        float[] array)
    {
        if (array == null) {
            throw new NullPointerException("array");
        }

        this.array = array;
    }

    public boolean hasNext() {
        return index < array.length;
    }

    public Float next() {
        try {
            Float result = new Float(array[index]);

            // The cursor advances only after a good read, so an exhausted next() leaves index and
            // lastIndex untouched.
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
        Float o)
    {
        throw new UnsupportedOperationException("add");
    }

    public boolean hasPrevious() {
        return index > 0;
    }

    public int nextIndex() {
        return index;
    }

    public Float previous() {
        // At index 0 this is -1 and yields NoSuchElementException. At index 1, it returns slot 0
        // and sets index and lastIndex to 0, after which hasPrevious() is false.
        int prevIndex = index - 1;

        try {
            Float result = new Float(array[prevIndex]);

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
        Float v)
    {
        if (v == null) {
            throw new NullPointerException();
        }

        set(v.floatValue());
    }

    public void set(
        float v)
    {
        try {
            array[lastIndex] = v;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalStateException();
        }
    }
}
