/*
 * Builds, for each day in a range counted back from an end date, the list of distinct repository
 * user names with change sets inside a trailing window of days before that day.
 * getCommittersInDateRange steps a Calendar back one day at a time and calls getCommittersOnDate
 * for each day. That method formats the window bounds as strings, queries the CHANGE_SET_DIM
 * dimension and hands the result to toCommitters. No state is kept between calls.
 */
package com.torrotix.ubuild.reporting.committers;

import com.torrotix.ureport.AggregateFunction;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.OrderDirection;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultColumn;
import com.torrotix.ureport.QueryResultList;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.criteria.CriteriaFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommitterReporting {
    
    /**
     * Both window bounds are formatted with this pattern before they are passed as criteria
     * values, so time of day is dropped.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    
    /**
     * Gets committers for the given date range, ending at the end date.
     */
    public List<CommittersForDate> getCommittersInDateRange(Date end, int dateRange, int committerDaysWindow) {
        List<CommittersForDate> committersForDates = new ArrayList<CommittersForDate>();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(end);
        
        // A dateRange of zero or less returns an empty list.
        for (int i = 0; i < dateRange; i++) {
            // The first pass uses the end date itself, and each later pass steps back one day. A
            // dateRange of 3 gives entries for end, end-1 and end-2, newest first.
            if (i > 0) {
                dateCal.add(Calendar.DAY_OF_MONTH, -1);
            }
            
            Date committerDate = dateCal.getTime();
            List<String> committers = getCommittersOnDate(committerDate, committerDaysWindow);
            CommittersForDate committersForDate = new CommittersForDate(committerDate, committers);
            committersForDates.add(committersForDate);
        }
        
        return committersForDates;
    }
    
    public List<String> getCommittersOnDate(Date committerDate, int committerDaysWindow) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String endDate = df.format(committerDate);
        
        Calendar startDateCal = Calendar.getInstance();
        startDateCal.setTime(committerDate);
        // Both bounds are inclusive. A committerDaysWindow of 7 therefore spans 8 calendar days,
        // from seven days before up to the day itself.
        startDateCal.add(Calendar.DAY_OF_MONTH, -committerDaysWindow);
        String startDate = df.format(startDateCal.getTime());
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        DimensionFactory factory = config.getDimensionFactory();
        Dimension dimension = factory.getDimension("CHANGE_SET_DIM");
        Query query = dimension.createQuery();
        // DISTINCT makes each user name appear at most once per day.
        query.addQueryColumn("REPO_USER.REPO_USER_NAME", AggregateFunction.DISTINCT);
        query.addCriteria(CriteriaFactory.lessThanOrEquals(query, "CHANGE_DATE.DATE_VAL", endDate));
        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_DATE.DATE_VAL", startDate));
        // The ordering expression matches the selected column, so names come back in ascending
        // order.
        query.orderBy("DISTINCT(REPO_USER.REPO_USER_NAME)", OrderDirection.ASC);
        QueryResultList queryResultList = query.run();
        return toCommitters(queryResultList);
    }
    
    private List<String> toCommitters(QueryResultList queryResultList) {
        // The result column is named after the select expression with dots turned into
        // underscores. It must stay in step with the expression used on the query.
        QueryResultColumn committerColumn = queryResultList
                .getColumn("DISTINCT(REPO_USER.REPO_USER_NAME)".replace('.', '_'));
        List<String> committers = new ArrayList<String>();
        for (QueryResult queryResult : queryResultList) {
            // Values are cast to String and added in query order, which keeps the ascending sort.
            String committer = (String) queryResult.getValue(committerColumn);
            committers.add(committer);
        }
        return committers;
    }
}
