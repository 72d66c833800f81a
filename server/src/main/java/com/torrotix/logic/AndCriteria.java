/*
 * Conjunction over a fixed, non-empty array of criteria, tested in order and stopping at the first
 * one that fails. Its result message is either that failing criterion's message or, when every
 * criterion passes, all their messages joined.
 */
package com.torrotix.logic;

import java.util.Arrays;
import java.util.Collection;

public class AndCriteria<T>
extends Logic<T> {
    final Criteria<? super T>[] criteria;

    public <C extends Criteria<? super T>> AndCriteria(Collection<C> criteria) {
        if (criteria == null || criteria.isEmpty()) {
            throw new IllegalArgumentException(
                    "At least one criteria must be specified");
        }
        // Copies into a fresh array, so later changes to the caller's collection do not affect
        // this criterion.
        this.criteria = criteria.toArray(new Criteria[0]);
    }

    public <C extends Criteria<? super T>> AndCriteria(C... criteria) {
        this(Arrays.asList(criteria));
    }

    @Override
    public boolean matches(T obj) throws Exception {
        boolean match = true;
        StringBuilder matchBuffer = new StringBuilder();
        for (Criteria<? super T> criterium : this.criteria) {
            if (!criterium.matches(obj)) {
                super.setResultMessage(criterium.getResultMessage());
                match = false;
                break;
            }
            if (matchBuffer.length() != 0) {
                matchBuffer.append(" and ");
            }
            // Two passing messages "x" and "y" become "(x) and (y)".
            matchBuffer.append("(" + criterium.getResultMessage() + ")");
        }

        if (match) {
            super.setResultMessage(matchBuffer.toString());
        }

        return match;
    }
}
