/*
 * Disjunction over a fixed, non-empty array of criteria, tested in order and stopping at the first
 * match, whose message becomes this one's. When nothing matches, every failure message is kept.
 */
package com.torrotix.logic;

import java.util.Arrays;
import java.util.Collection;

public class OrCriteria<T>
extends Logic<T> {
    final Criteria<? super T>[] criteria;

    public <C extends Criteria<? super T>> OrCriteria(Collection<C> criteria) {
        if (criteria == null || criteria.isEmpty()) {
            throw new IllegalArgumentException(
                    "At least one criteria must be specified");
        }
        // Copies into a fresh array, isolating this criterion from later changes to the caller's
        // collection.
        this.criteria = criteria.toArray(new Criteria[0]);
    }

    public <C extends Criteria<? super T>> OrCriteria(C... criteria) {
        this(Arrays.asList(criteria));
    }

    @Override
    public boolean matches(T obj) throws Exception {
        boolean match = false;
        StringBuilder notMatchBuffer = new StringBuilder();
        for (Criteria<? super T> criterium : this.criteria) {
            if (criterium.matches(obj)) {
                super.setResultMessage(criterium.getResultMessage());
                match = true;
                break;
            }
            if (notMatchBuffer.length() != 0) {
                // Joined with "and" because every criterion listed here failed; failures "x" and
                // "y" give "(x) and (y)".
                notMatchBuffer.append(" and ");
            }
            notMatchBuffer.append("(" + criterium.getResultMessage() + ")");
        }

        if (!match) {
            super.setResultMessage(notMatchBuffer.toString());
        }

        return match;
    }
}
