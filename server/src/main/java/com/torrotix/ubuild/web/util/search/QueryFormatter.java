/*
 * Turns a search string into a wildcard query by adding a leading and a trailing * unless * or ?
 * is already there.
 */
package com.torrotix.ubuild.web.util.search;

public class QueryFormatter {
    public String formatQuery(String queryString) {
        StringBuilder fixedQueryString = new StringBuilder();
        
        fixedQueryString.append(queryString);

        // wrap the query in wildcards unless it already starts/ends with one
        if ( ! (fixedQueryString.toString().startsWith("*") || fixedQueryString.toString().startsWith("?")) ) {
            fixedQueryString.insert(0, "*");
        }

        // For example "abc" becomes "*abc*" and "ab?" becomes "*ab?"; an empty query becomes just
        // "*", because the inserted star already ends it.
        if ( ! (fixedQueryString.toString().endsWith("*") || fixedQueryString.toString().endsWith("?")) ) {
            fixedQueryString.append("*");
        }

        return fixedQueryString.toString();
    }
}
