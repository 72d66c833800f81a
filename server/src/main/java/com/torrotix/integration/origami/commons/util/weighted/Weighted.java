/*
 * Sorts a list in place by a computed weight. Each element is paired with its weight once, the
 * pairs are sorted, and the unwrapped elements are written back into the caller's list through a
 * ListIterator. Passing no weight comparator yields a null comparator, so the pairs sort by
 * WeightedObject's natural order, which is the weights' own compareTo.
 */
package com.torrotix.integration.origami.commons.util.weighted;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Handles weight-based sorting of a list
 */
@BridgeMethodsAdded
public class Weighted {
    public <W extends Comparable<W>, T> void sort(List<T> list, WeightFunction<W, T> f) {
        sort(list, f, null);
    }

    public <W extends Comparable<W>, T> void sort(
            List<T> list,
            WeightFunction<W, T> f,
            Comparator<? super W> weightComparator)
    {
        // Lists of zero or one element are left untouched, and the weight function is never called
        // for them.
        if (list.size() > 1) {
            List<WeightedObject<W, T>> weightedObjects = weight(list, f);

            Comparator<WeightedObject<W, T>> comp =
                this.<W, T>newWeightedObjectComparator(weightComparator);

            // Collections.sort is stable, so equal weights keep their original order: weights 2,
            // 1, 2 on a, b, c give b, a, c.
            Collections.sort(weightedObjects, comp);

            replaceElements(list, unweight(weightedObjects));
        }
    }

    protected <T> void replaceElements(List<? super T> target, List<? extends T> source) {
        // Elements are overwritten rather than the list being rebuilt, so the caller's list object
        // keeps its identity. A list whose iterator does not support set fails here. Copying stops
        // at the end of the shorter list.
        ListIterator<? super T> i = target.listIterator();
        Iterator<? extends T> j = source.iterator();
        while (i.hasNext() && j.hasNext()) {
            i.next(); // must be called before i.set(), and doesn't advance j
            i.set(j.next());
        }
    }

    protected <W extends Comparable<W>, T> WeightedObject<W, T> weight(T object, WeightFunction<W, T> f) {
        return WeightedObject.weight(object, f);
    }

    protected <W extends Comparable<W>, T> List<WeightedObject<W, T>> weight(List<T> list, WeightFunction<W, T> f) {
        List<WeightedObject<W, T>> result = new ArrayList<WeightedObject<W, T>>();

        for (T t : list) {
            WeightedObject<W, T> w = weight(t, f);
            result.add(w);
        }

        return result;
    }

    protected <W extends Comparable<W>, T> List<T> unweight(List<WeightedObject<W, T>> list) {
        List<T> result = new ArrayList<T>();
        for (WeightedObject<W, T> w : list) {
            T t = w.getObject();
            result.add(t);
        }
        return result;
    }

    protected <W extends Comparable<W>, T> Comparator<WeightedObject<W, T>> newWeightedObjectComparator(
            Comparator<? super W> weightComparator)
    {
        return WeightedObjectComparator.<W, T>create(weightComparator);
    }
}
