/*
 * A list of audit rows built once from a query result list, with one AuditQueryResult per row
 * iterated; the paging figures are read live from that underlying list rather than from this
 * list's own size.
 */
package com.torrotix.ubuild.persistence.auditing;

import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultList;

import java.util.ArrayList;

public class AuditQueryResults extends ArrayList<AuditQueryResult> {
    private static final long serialVersionUID = 1L;

    private final QueryResultList queryResultList;
    
    public AuditQueryResults(QueryResultList queryResultList) {
        this.queryResultList = queryResultList;
        
        // Every row shares the same result list so it can resolve column names.
        for (QueryResult queryResult : queryResultList) {
            add(new AuditQueryResult(queryResultList, queryResult));
        }
    }
    
    public int getTotalSize() {
        return queryResultList.getTotalSize();
    }
    
    public int getPageSize() {
        return queryResultList.getPageSize();
    }
    
    public int getTotalPages() {
        return queryResultList.getTotalPages();
    }
    
    public int getPage() {
        return queryResultList.getPage();
    }
}
