/*
 * Pairs a list element with an integer index. The lazy list hands arrays of these from getArray
 * and its inserted, updated and deleted queries. Both values are set once in the constructor and
 * only read afterwards, since the class has no setters. The target may be null; the constructor
 * stores whatever it is given.
 */
package com.torrotix.persistence.collections;

/**
 *
 * A bucket for lists.
 */
public class ListEntry<T> {

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private int index;
    private T target = null;

    //----------------------------------------------------------------------------------------------
    public ListEntry(int index, T target) {
        this.index = index;
        this.target = target;
    }

    //----------------------------------------------------------------------------------------------
    public int getIndex() {
        return index;
    }

    //----------------------------------------------------------------------------------------------
    public T getTarget() {
        return target;
    }
}
