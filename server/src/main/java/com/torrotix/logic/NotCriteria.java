/*
 * Inverts the result of one wrapped criterion, rejecting null at construction.
 */
package com.torrotix.logic;

public class NotCriteria<T>
extends Logic<T> {
    final Criteria<T> criteria;

    public NotCriteria(Criteria<T> criteria) {
        if (criteria == null) {
            throw new IllegalArgumentException(
                    "Not Criteria can not be applied to null");
        }

        this.criteria = criteria;
    }

    @Override
    public boolean matches(T obj) throws Exception {
        boolean match = !criteria.matches(obj);
        // Copies the inner message as is, so it describes the inner outcome, not the inverted one.
        super.setResultMessage(criteria.getResultMessage());
        return match;
    }
}
