/*
 * Turns a comparator of weights into a comparator of weighted pairs by comparing only their
 * weights. The factory returns null for a null comparator, and Weighted.sort passes that null to
 * Collections.sort so that natural ordering applies.
 */
package com.torrotix.integration.origami.commons.util.weighted;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Comparator;

/**
 * Provides comparison of two weighted objects
 */
@BridgeMethodsAdded
public class WeightedObjectComparator<W extends Comparable<W>, T> implements Comparator<WeightedObject<W, T>> {
    public static <W extends Comparable<W>, T> WeightedObjectComparator<W, T> create(Comparator<? super W> c) {
        if (c == null) {
            return null;
        } else {
            return new WeightedObjectComparator<W, T>(c);
        }
    }


    private Comparator<? super W> weightComparator;


    public WeightedObjectComparator(Comparator<? super W> weightComparator) {
        setWeightComparator(weightComparator);
    }

    @Override
    public int compare(WeightedObject<W, T> o1, WeightedObject<W, T> o2) {
        // Both weights go straight to the stored comparator; if the constructor was given null,
        // this call throws NullPointerException.
        return getWeightComparator().compare(o1.getWeight(), o2.getWeight());
    }

    public Comparator<? super W> getWeightComparator() {
        return this.weightComparator;
    }

    protected void setWeightComparator(Comparator<? super W> weightComparator) {
        this.weightComparator = weightComparator;
    }
}
