/*
 * Pairs an object with its weight so the two move together while sorting. The weight function runs
 * once, when weight() builds the pair. Natural ordering compares weights alone and ignores the
 * wrapped object, so pairs with equal weights compare as equal.
 */
package com.torrotix.integration.origami.commons.util.weighted;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.Serializable;

/**
 * Provides weight information for objects.  Objects can be composed within this class to provide weights for multiple
 * variations of sort comparisons
 */
@BridgeMethodsAdded
public class WeightedObject<W extends Comparable<W>, T> implements Comparable<WeightedObject<W, T>>, Serializable {
    private static final long serialVersionUID = 1L;

    public static <W extends Comparable<W>, T> WeightedObject<W, T> weight(T object, WeightFunction<W, T> f) {
        W weight = f.weight(object);
        return create(weight, object);
    }

    public static <W extends Comparable<W>, T> WeightedObject<W, T> create(W weight, T object) {
        return new WeightedObject<W, T>(weight, object);
    }


    private W weight;

    private T object;


    public WeightedObject(W weight, T object) {
        this.object = object;
        this.weight = weight;
    }

    @Override
    public String toString() {
        return "(" + getWeight() + ", " + getObject() + ")";
    }

    @Override
    public int compareTo(WeightedObject<W, T> o) {
        // getWeight() is dereferenced directly, so a pair with a null weight throws
        // NullPointerException when it is the receiver of this call.
        return getWeight().compareTo(o.getWeight());
    }

    public W getWeight() {
        return this.weight;
    }

    protected void setWeight(W weight) {
        this.weight = weight;
    }

    public T getObject() {
        return this.object;
    }

    protected void setObject(T o) {
        this.object = o;
    }
}
