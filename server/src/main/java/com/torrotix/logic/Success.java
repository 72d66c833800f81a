/*
 * Builds criteria worded from the success side, where a true result means the object passes. The
 * on forms return the plain or/and combination, while the unless forms negate it through
 * Logic.not, so unlessAny is true only if no criterion matches and unlessAll only if at least one
 * fails. Each two-argument overload packs its pair into an array and passes it to the varargs
 * form, which turns it into a list for the collection form.
 */
package com.torrotix.logic;

import java.util.Arrays;
import java.util.Collection;

public abstract class Success {

    public static <T> Criteria<T> always() {
        return AbsoluteCriteria.create(true);
    }

    public static <T> Criteria<T> never() {
        return AbsoluteCriteria.create(false);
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
        return Logic.or(a);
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
        return Logic.and(a);
    }

    /*
     * unless
     */

    public static <T> Criteria<T> unless(Criteria<T> a) {
        // True exactly when a does not match; the result message is still a's own.
        return Logic.not(a);
    }

    /*
     * unlessAny
     */

    public static <T, C extends Criteria<? super T>> Criteria<T> unlessAny(C a, C b) {
        return unlessAny(new Criteria[] {a, b});
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> unlessAny(C... a) {
        return unlessAny(Arrays.asList(a));
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> unlessAny(Collection<C> a) {
        // The negation below carries this combination's message: with no match, the joined failure
        // messages.
        Criteria<T> or = Logic.or(a);
        return Logic.not(or);
    }

    /*
     * unlessAll
     */

    public static <T, C extends Criteria<? super T>> Criteria<T> unlessAll(C a, C b) {
        return unlessAll(new Criteria[] {a, b});
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> unlessAll(C... a) {
        return unlessAll(Arrays.asList(a));
    }

    public static <T, C extends Criteria<? super T>> Criteria<T> unlessAll(Collection<C> a) {
        Criteria<T> and = Logic.and(a);
        return Logic.not(and);
    }
}
