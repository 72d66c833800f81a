/*
 * Presents an Object array, a boolean[] or a char[] as a read-only Iterator of boxed elements. The
 * constructor checks the argument, records its length and picks one accessor by component type.
 * next() then reads through that accessor at the shared cursor index, which only moves forward.
 * Any other primitive component type is refused at construction, and remove() always throws.
 */
package com.torrotix.anthill3.web.functions;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator
    implements Iterator<Object>
{
    protected final PrimitiveArrayAccessor accessor;
    protected final Object array;
    protected final int length;

    /**
     * Serves every reference component type, since a String[] or Integer[] can be cast to
     * Object[].
     */
    private static class ObjectArrayAccessor
        implements PrimitiveArrayAccessor {
        private final Object[] oArray;

        public ObjectArrayAccessor(Object[] oArray) {
            this.oArray = oArray;
        }

        public Object get(int index) {
            return oArray[index];
        }
    }

    private static class BoolArrayAccessor
        implements PrimitiveArrayAccessor {
        private final boolean[] cArray;

        public BoolArrayAccessor(boolean[] cArray) {
            this.cArray = cArray;
        }

        public Object get(int index) {
            return cArray[index];
        }
    }

    private static class CharArrayAccessor
        implements PrimitiveArrayAccessor {
        private final char[] cArray;

        public CharArrayAccessor(char[] cArray) {
            this.cArray = cArray;
        }

        public Object get(int index) {
            return new Character(cArray[index]);
        }
    }

    /**
     * Gives one get per supported array kind, so next() needs no type test for each element.
     */
    private interface PrimitiveArrayAccessor {
        Object get(int index);
    }

    /**
     * Next position to read; hasNext() turns false once it reaches length.
     */
    protected int index = 0;

    public ArrayIterator(Object array) {
        // A null argument already fails with NullPointerException from getClass(), before this
        // check runs.
        if (!array.getClass().isArray()) {
            throw new IllegalArgumentException("Array Required");
        }
        this.array = array;
        this.length = Array.getLength(array);

        // An array of any reference type reports a non-primitive component, so it takes the first
        // branch whatever its element class.
        Class<?> componentType = array.getClass().getComponentType();
        if (!componentType.isPrimitive()) {
            this.accessor = new ObjectArrayAccessor((Object[]) array);
        }
        else if (boolean.class.equals(componentType)) {
            this.accessor = new BoolArrayAccessor((boolean[]) array);
        }
        else if (char.class.equals(componentType)) {
            this.accessor = new CharArrayAccessor((char[]) array);
        }
        else {
            // Any other primitive type, such as int[], fails here with the type name as the
            // message, e.g. "int".
            throw new IllegalArgumentException(componentType.getName());
        }
    }

    public boolean hasNext() {
        return index < length;
    }

    public Object next() {
        try {
            // Past the end, the accessor's bounds check is turned into the NoSuchElementException
            // that the Iterator contract expects.
            return accessor.get(index++);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    public void remove() {
        throw new UnsupportedOperationException("remove");
    }
}
