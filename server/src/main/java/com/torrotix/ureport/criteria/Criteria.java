/*
 * Holds one query condition: a column path, an operator and the comparison values as text. The
 * constructor is package-private, so only code in this package, such as CriteriaFactory, can build
 * one.
 */
package com.torrotix.ureport.criteria;

import java.util.Collections;
import java.util.List;

/**
 * A condition on one column path of a query, made by {@link CriteriaFactory}.
 */
public class Criteria {
    /**
     * Each operator carries its SQL text; IS_NULL takes no values, IN takes any number, and the
     * rest take one.
     */
    public enum Operator {
        EQUALS("="),
        GREATER_THAN_OR_EQUALS(">="),
        LESS_THAN("<"),
        LESS_THAN_OR_EQUALS("<="),
        IN("IN"),
        IS_NULL("IS NULL");

        private final String sql;

        Operator(String sql) {
            this.sql = sql;
        }

        public String getSql() {
            return sql;
        }
    }

    private final String path;
    private final Operator operator;
    private final List<String> values;

    Criteria(String path, Operator operator, List<String> values) {
        this.path = path;
        this.operator = operator;
        // The list is wrapped read-only rather than copied, so callers of getValues cannot change
        // it.
        this.values = Collections.unmodifiableList(values);
    }

    public String getPath() {
        return path;
    }

    public Operator getOperator() {
        return operator;
    }

    /**
     * @return the values compared with, as text
     */
    public List<String> getValues() {
        return values;
    }
}
