/*
 * Builds Criteria for a column path with values turned into text. The four single-value operators
 * go through create, while in and isNull build their own value lists.
 */
package com.torrotix.ureport.criteria;

import com.torrotix.ureport.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Makes conditions on a column path of the given query. Values are compared as text.
 */
public class CriteriaFactory {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private CriteriaFactory() {
    }

    public static Criteria equals(Query query, String path, Object value) {
        return create(path, Criteria.Operator.EQUALS, value);
    }

    public static Criteria greaterThanOrEquals(Query query, String path, Object value) {
        return create(path, Criteria.Operator.GREATER_THAN_OR_EQUALS, value);
    }

    public static Criteria lessThan(Query query, String path, Object value) {
        return create(path, Criteria.Operator.LESS_THAN, value);
    }

    public static Criteria lessThanOrEquals(Query query, String path, Object value) {
        return create(path, Criteria.Operator.LESS_THAN_OR_EQUALS, value);
    }

    public static Criteria in(Query query, String path, Collection<?> values) {
        List<String> texts = new ArrayList<String>();
        for (Object value : values) {
            // Each element becomes its String.valueOf text, so 3 and "3" both give "3" and a null
            // element gives "null"; an empty collection gives an IN with no values.
            texts.add(String.valueOf(value));
        }
        return new Criteria(path, Criteria.Operator.IN, texts);
    }

    public static Criteria isNull(Query query, String path) {
        // IS NULL compares against nothing, so its value list is empty.
        return new Criteria(path, Criteria.Operator.IS_NULL, Collections.<String>emptyList());
    }

    private static Criteria create(String path, Criteria.Operator operator, Object value) {
        // A null value stays null in the one-element list instead of becoming the text "null"; a
        // value of 42 becomes the list ["42"].
        return new Criteria(path, operator, Collections.singletonList(value == null ? null : String.valueOf(value)));
    }
}
