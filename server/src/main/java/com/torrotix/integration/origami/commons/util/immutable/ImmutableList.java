/*
 * Persistent singly linked list in which each node holds one element, the node after it, and the
 * element count from itself to the end, so size is read directly. with puts a new node in front
 * and shares the existing chain, so older lists stay usable. The create factories add elements
 * from last to first, which keeps the input order. Reads walk the chain from the head through
 * rest() until it gives null; the List mutators throw, and the list iterators run over a copy.
 */
package com.torrotix.integration.origami.commons.util.immutable;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A singly-linked list implementation that is immutable and all-capable
 *
 * @param <T> the element type of the list.  Elements of ImmutableList may be null.
 */
@BridgeMethodsAdded
public class ImmutableList<T> implements IImmutableList<T>
{
    /**
     * Returns an immutable list with no elements.
     *
     * @param <T> the contained type of the empty list.
     * @return the list.
     */
    @SuppressWarnings("unchecked")
	public static <T> ImmutableList<T> empty()
    {
        // One shared empty node serves every element type; the unchecked cast holds because an
        // empty list has no elements of any type.
        return (ImmutableList<T>) EMPTY;
    }

    ////////////////////
    // Fields

    int hash = -1;

    private final T first;
    private final ImmutableList<T> rest;
    private final int size;

    ////////////////////
    // Constructors

    /**
     * Empty List
     */
    ImmutableList()
    {
        this.first = null;
        this.rest = null;
        this.size = 0;
    }

    /**
     * List of 1
     * @param _first first item
     */
    ImmutableList(T _first)
    {
        // A single-element node with no successor; rest() and pop() treat it the same as a size-1
        // node built by with.
        this.first = _first;
        this.rest = null;
        this.size = 1;
    }

    /**
     * More than 1
     */
    ImmutableList(T _first, ImmutableList<T> _rest, int _count)
    {
        this.first = _first;
        this.rest = _rest;
        this.size = _count;
    }

    ////////////////////
    // Public methods

    public static <T> ImmutableList<T> create(List<? extends T> init)
    {
        ImmutableList<T> ret = ImmutableList.empty();
        // Starting the list iterator at the end and walking back prepends the last element first:
        // [a, b, c] becomes with(c), then with(b), then with(a), giving a, b, c.
        ListIterator<? extends T> i = init.listIterator(init.size());
        while (i.hasPrevious())
        {
            ret = ret.with(i.previous());
        }
        return ret;
    }

    public static <T> ImmutableList<T> create(T... init)
    {
        ImmutableList<T> ret = ImmutableList.empty();
        for (int i = init.length - 1; i >= 0; i--)
        {
            ret = ret.with(init[i]);
        }
        return ret;
    }

    @Override
    public String toString()
    {
        return Util.toString(this, iterator());
    }

    /**
     * lazy, threadsafe
     */
    @Override
    public int hashCode()
    {
        // -1 marks the hash as not yet computed; a list whose computed hash is -1 is recomputed on
        // every call.
        if (hash == -1)
        {
            hash = Util.hashCode(this);
        }
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        return Util.equals(this, object);
    }

    public T first()
    {
        return first;
    }

    public ImmutableList<T> rest()
    {
        // Checked by size rather than by rest, because a size-1 node built by with links to the
        // shared empty node; returning null here gives every walk one end mark. The empty node
        // also returns null, since its rest field is null.
        if (size == 1)
        {
            return null;
        }
        return rest;
    }

    public T peek()
    {
        return first();
    }

    public ImmutableList<T> pop()
    {
        // Unlike rest(), popping the last element gives the empty list rather than null; popping
        // the empty list also gives the empty list.
        if (rest == null)
        {
            return ImmutableList.empty();
        }
        return rest;
    }

    public int size()
    {
        return size;
    }

    public ImmutableList<T> with(T o)
    {
        // The new head shares this whole list as its tail, so nothing is copied and this list is
        // left unchanged.
        return new ImmutableList<T>(o, this, size + 1);
    }

    public boolean contains(Object o)
    {
        ImmutableList<T> s = isEmpty() ? null : this;
        while (s != null)
        {
            if (Util.equals(s.first(), o))
            {
                return true;
            }
            s = s.rest();
        }
        return false;
    }

    public boolean isEmpty()
    {
        return size == 0;
    }

    public Iterator<T> iterator()
    {
        return new ImmutableListIterator<T>(this);
    }

    public <E> E[] toArray(E[] array)
    {
        return Util.toArray(size(), iterator(), array);
    }

    public Object[] toArray()
    {
        return Util.toArray(size(), iterator());
    }

    public int indexOf(Object o)
    {
        ImmutableList<T> s = isEmpty() ? null : this;
        for (int i = 0; s != null; i++, s = s.rest())
        {
            if (Util.equals(s.first(), o))
            {
                return i;
            }
        }
        return -1;
    }

    public T get(int index)
    {
        ImmutableList<T> seq = isEmpty() ? null : this;
        // Walks from the head, counting nodes: get(2) on a, b, c moves to b, then to c, and
        // returns c when i == 2. A negative index skips the loop, and an index at or past size
        // runs off the end; both throw.
        for (int i = 0; seq != null && i <= index; i++)
        {
            if (i == index)
            {
                return seq.first();
            }
            seq = seq.rest();
        }
        throw new IndexOutOfBoundsException();
    }

    public void add(int index, Object element)
    {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(int index, Collection<? extends T> c)
    {
        throw new UnsupportedOperationException();
    }

    public boolean add(Object o)
    {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o)
    {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection<? extends T> c)
    {
        throw new UnsupportedOperationException();
    }

    public void clear()
    {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> c)
    {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> c)
    {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(Collection<?> c)
    {
        for (Object o : c)
        {
            if (!contains(o))
            {
                return false;
            }
        }
        return true;
    }

    public ImmutableList<T> subList(int fromIndex, int toIndex)
    {
        if (fromIndex < 0 || toIndex > size || fromIndex > toIndex)
        {
            throw new IndexOutOfBoundsException();
        }

        // Copies rather than shares nodes, since a shared tail would keep the elements after
        // toIndex. subList(1, 3) on a, b, c, d skips a, collects b and c, and rebuilds them as a
        // new two-element list.
        ArrayList<T> accum = new ArrayList<T>();
        ImmutableList<T> seq = this;
        int i = 0;
        while (seq != null && i < fromIndex)
        {
            seq = seq.rest();
            i++;
        }

        while (seq != null && i < toIndex)
        {
            accum.add(seq.first());
            i++;
            seq = seq.rest();
        }

        return create(accum);
    }

    public T set(int index, T element)
    {
        throw new UnsupportedOperationException();
    }

    public T remove(int index)
    {
        throw new UnsupportedOperationException();
    }

    public int lastIndexOf(Object o)
    {
        return reify().lastIndexOf(o);
    }

    public ListIterator<T> listIterator()
    {
        return reify().listIterator();
    }

    public ListIterator<T> listIterator(int index)
    {
        return reify().listIterator(index);
    }

    private List<T> reify()
    {
        // Copies every element into a fresh ArrayList on each call, so lastIndexOf and each list
        // iterator cost a full pass. The unmodifiable wrapper makes the iterators' set, add and
        // remove throw.
        return Collections.unmodifiableList(new ArrayList<T>(this));
    }

    ////////////////////
    // Inner classes

    @BridgeMethodsAdded
    private static final class ImmutableListIterator<T> implements Iterator<T>
    {
        IImmutableList<T> list;

        public ImmutableListIterator(IImmutableList<T> list)
        {
            // An empty list starts at null, so hasNext is false at once; otherwise the walk ends
            // when rest() returns null after the last node.
            this.list = list.isEmpty() ? null : list;
        }

        public boolean hasNext()
        {
            return list != null;
        }

        public T next()
        {
            if (list == null)
            {
                throw new NoSuchElementException();
            }
            T ret = list.first();
            list = list.rest();
            return ret;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    };

    ////////////////////
    // Constants

    @SuppressWarnings("unchecked")
    private static final ImmutableList<?> EMPTY = new ImmutableList();
}
