/*
 * An ordered list of Values rows, passed as input to Dimension.populateDimensions and
 * FactTable.createFacts.
 */
package com.torrotix.ureport;

import java.util.ArrayList;
import java.util.Collection;

public class ValuesList extends ArrayList<Values> {
    private static final long serialVersionUID = 1L;

    public ValuesList() {
    }

    /**
     * Starts with the given rows, in the collection's iteration order.
     */
    public ValuesList(Collection<Values> values) {
        super(values);
    }
}
