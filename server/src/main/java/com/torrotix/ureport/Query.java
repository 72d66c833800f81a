package com.torrotix.ureport;

import com.torrotix.ureport.criteria.Criteria;

import javax.persistence.criteria.JoinType;

/**
 * A query on one fact table or dimension. Columns, criteria and orders name column paths: a
 * column of the table, or "ROLE.COLUMN" for a column of the row a reference column points to
 * (nesting as deep as the references go). A path may also join paths and quoted text with "+".
 */
public interface Query {
    void addQueryColumn(String path);

    void addQueryColumn(String path, AggregateFunction function);

    void addCriteria(Criteria criteria);

    /**
     * @param path a column path, or the name of a selected column with its function, e.g.
     * "DISTINCT(A.B)"
     */
    void orderBy(String path, OrderDirection direction);

    /**
     * Inner join of another query, whose rows match where column equals joinColumn. The other
     * query's columns come back prefixed with the join name, its orders follow this query's.
     */
    void join(String name, Column column, Query query, Column joinColumn);

    void join(String name, Column column, Query query, Column joinColumn, JoinType joinType);

    /**
     * Returns only the given page (from 1) of the rows.
     */
    void setPagination(int pageSize, int page);

    QueryResultList run();
}
