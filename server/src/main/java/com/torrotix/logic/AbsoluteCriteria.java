/*
 * Criterion that ignores the object it is given and returns the fixed result chosen at
 * construction, reporting "Always true" or "Always false".
 */
package com.torrotix.logic;

class AbsoluteCriteria<T>
extends Criteria<T> {
    static <T> AbsoluteCriteria<T> create(boolean result) {
        return new AbsoluteCriteria<>(result);
    }

    /*
     * Members
     */
    private boolean result;

    public AbsoluteCriteria(boolean result) {
        this.result = result;
    }

    @Override
    public boolean matches(T obj) {
        super.setResultMessage("Always " + result);
        return result;
    }
}
