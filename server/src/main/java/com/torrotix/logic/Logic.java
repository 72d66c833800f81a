/*
 * Abstract parent of the composite criteria and home of their static factories: or and and wrap
 * their arguments in OrCriteria or AndCriteria, and not wraps one in NotCriteria. Because
 * composites are themselves criteria, results of these factories can be nested. An empty argument
 * list makes the constructors throw IllegalArgumentException.
 */
package com.torrotix.logic;

import java.util.Collection;

public abstract class Logic<T>
extends Criteria<T> {
    /*
     * OR
     */

    public static <T> Criteria<T> or(Criteria<? super T> a, Criteria<? super T> b) {
        return new OrCriteria<>(a, b);
    }

    public static <T> Criteria<T> or(Criteria<? super T>... a) {
        return new OrCriteria<T>(a);
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> or(Collection<C> a) {
        return new OrCriteria<>(a);
    }

    /*
     * AND
     */

    public static <T> Criteria<T> and(Criteria<? super T> a, Criteria<? super T> b) {
        return new AndCriteria<>(a, b);
    }

    public static <T> Criteria<T> and(Criteria<? super T>... a) {
        return new AndCriteria<T>(a);
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> and(Collection<C> a) {
        return new AndCriteria<>(a);
    }

    /*
     * NOT
     */

    public static <T> Criteria<T> not(Criteria<T> a) {
        return new NotCriteria<>(a);
    }
}
