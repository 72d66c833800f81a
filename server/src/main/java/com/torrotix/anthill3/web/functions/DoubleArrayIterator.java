/*
 * Iterates a caller's double[] both ways as a ListIterator of Double, and set() writes back into
 * that same array. The cursor index lies between elements, and lastIndex tracks the slot last
 * handed out by next() or previous(), which is where set() writes. add and remove always throw
 * because the array length cannot change.
 */
package com.torrotix.anthill3.web.functions;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class DoubleArrayIterator
    implements ListIterator<Double>
{
    private final double[] array;
    private int index;
    /**
     * Is -1 until something has been returned, so an early set() becomes IllegalStateException
     * through the bounds check.
     */
    private int lastIndex = -1;

    public DoubleArrayIterator(
        double[] array)
    {
        if (array == null) {
            throw new NullPointerException("array");
        }

        this.array = array;
    }

    public boolean hasNext() {
        return index < array.length;
    }

    public Double next() {
        try {
            Double result = new Double(array[index]);

            // Nothing moves unless the read worked, so a next() past the end keeps the iterator as
            // it was.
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
        Double o)
    {
        throw new UnsupportedOperationException("add");
    }

    public boolean hasPrevious() {
        return index > 0;
    }

    public int nextIndex() {
        return index;
    }

    public Double previous() {
        // If index is 0, this is -1 and the read fails into NoSuchElementException. With length 4
        // and index 4, it returns slot 3 and sets both positions to 3.
        int prevIndex = index - 1;

        try {
            Double result = new Double(array[prevIndex]);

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
        Double v)
    {
        if (v == null) {
            throw new NullPointerException();
        }

        set(v.doubleValue());
    }

    public void set(
        double v)
    {
        try {
            array[lastIndex] = v;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalStateException();
        }
    }
}
