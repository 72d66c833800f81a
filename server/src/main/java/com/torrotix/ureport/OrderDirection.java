/*
 * Ascending or descending order for Query.orderBy.
 */
package com.torrotix.ureport;

public enum OrderDirection {
    ASC,
    DESC
}
