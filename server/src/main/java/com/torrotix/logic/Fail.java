/*
 * Builds criteria worded from the failure side, where a true result means the object passes. The
 * on forms wrap their combination in Logic.not, so onAny is true only if no criterion matches and
 * onAll only if at least one does not. The unless forms return the plain or/and combination. Each
 * two-argument overload packs its pair into an array and reuses the varargs form.
 */
package com.torrotix.logic;

import java.util.Arrays;
import java.util.Collection;

public abstract class Fail {

    /**
     * Returns false for every object, since failing always means never passing.
     */
    public static <T> Criteria<T> always() {
        return AbsoluteCriteria.create(false);
    }

    public static <T> Criteria<T> never() {
        return AbsoluteCriteria.create(true);
    }

    /*
     * on
     */

    public static <T> Criteria<T> on(Criteria<T> a) {
        // The negation keeps the wrapped criterion's message, so a failure is explained by what
        // matched.
        return Logic.not(a);
    }

    /*
     * onAny
     */

    public static <T, C extends Criteria<? super T>> Criteria<T> onAny(C a, C b) {
        return onAny(new Criteria[] {a, b});
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> onAny(C... a) {
        return onAny(Arrays.asList(a));
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> onAny(Collection<C> a) {
        Criteria<T> or = Logic.or(a);
        return Logic.not(or);
    }

    /*
     * onAll
     */

    public static <T, C extends Criteria<? super T>> Criteria<T> onAll(C a, C b) {
        return onAll(new Criteria[] {a, b});
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> onAll(C... a) {
        return onAll(Arrays.asList(a));
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> onAll(Collection<C> a) {
        Criteria<T> and = Logic.and(a);
        return Logic.not(and);
    }

    /*
     * unless
     */

    public static <T> Criteria<T> unless(Criteria<T> a) {
        // Returned unchanged: the object passes exactly when a matches.
        return a;
    }

    /*
     * unlessAny
     */

    public static <T, C extends Criteria<? super T>> Criteria<T> unlessAny(C a, C b) {
        return unlessAny(new Criteria[] {a, b});
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> unlessAny(C... a) {
        return Logic.or(a);
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> unlessAny(Collection<C> a) {
        return Logic.or(a);
    }

    /*
     * unlessAll
     */

    public static <T, C extends Criteria<? super T>> Criteria<T> unlessAll(C a, C b) {
        return unlessAll(new Criteria[] {a, b});
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> unlessAll(C... a) {
        return Logic.and(a);
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> unlessAll(Collection<C> a) {
        return Logic.and(a);
    }
}
