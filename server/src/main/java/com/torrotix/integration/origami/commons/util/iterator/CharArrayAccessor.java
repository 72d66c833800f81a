/*
 * Presents a char[] as an ArrayAccessor of Character; each get and set works on the array passed
 * to the constructor, so changes show in it.
 */
package com.torrotix.integration.origami.commons.util.iterator;

/**
 * {@link ArrayAccessor} for char arrays.
 */
final class CharArrayAccessor extends ArrayAccessor<Character>
{
    private final char[] array;

    CharArrayAccessor(char[] array)
    {
        this.array = array;
    }

    @Override
    public Character get(int index)
    {
        return array[index];
    }

    @Override
    public void set(int index, Character value)
    {
        // Passing null throws NullPointerException during unboxing; nothing is stored.
        array[index] = value;
    }

    @Override
    public int length()
    {
        return array.length;
    }
}
