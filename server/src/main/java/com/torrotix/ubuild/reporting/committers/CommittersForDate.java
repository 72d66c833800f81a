/*
 * Pairs a day with its committer names. The date is kept as milliseconds and rebuilt as a new Date
 * on each read. The committer list is copied on each read, so callers cannot change the stored
 * list through it.
 */
package com.torrotix.ubuild.reporting.committers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommittersForDate {
    
    private final long date;
    private final List<String> committers;
    
    CommittersForDate(Date date, List<String> committers) {
        this.date = date.getTime();
        this.committers = committers;
    }
    
    public Date getDate() {
        return new Date(date);
    }
    
    public List<String> getCommitters() {
        return new ArrayList<String>(committers);
    }
}
