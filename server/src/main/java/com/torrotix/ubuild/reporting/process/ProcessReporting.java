package com.torrotix.ubuild.reporting.process;

import com.torrotix.commons.util.text.StringConverter;
import com.torrotix.ureport.AggregateFunction;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.OrderDirection;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultColumn;
import com.torrotix.ureport.QueryResultList;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.criteria.CriteriaFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A helper class to get the average times that processes took.
 */
public class ProcessReporting {
    //****************************************************************************************
    // Constructors
    //****************************************************************************************
    
    /**
     * Constructor
     */
    public ProcessReporting() {
        super();
    }


    //****************************************************************************************
    // Instance methods
    //****************************************************************************************

    /**
     * Get the average duration that the process took for the list of processes
     * 
     * @param processIds - the ids of the processes the average execution times need
     *  to be found for
     * @return - a map of process ids to that process's average duration
     */
    public Map<Long, Long> getAverageDurationsForProcesses(List<Long> processIds) {
        Map<Long, Long> processIdToAverageDuration = new HashMap<Long, Long>();
        
        // An empty list skips the query and returns an empty map, so no IN criterion is ever built
        // with no values.
        if (!processIds.isEmpty()) {
            UReportConfiguration config = UReportConfiguration.getInstance();
            FactTableFactory factory = config.getFactTableFactory();
            FactTable factTable = factory.getFactTable("PROCESS_EXECUTION");
            Query query = factTable.createQuery();
            // The averaged duration and the process id are selected together, so each result row
            // carries the id that its average belongs to.
            query.addQueryColumn(ProcessQueryColumnPaths.DURATION, AggregateFunction.AVG);
            query.addQueryColumn(ProcessQueryColumnPaths.PROCESS_ID);
            // Only completed runs of Build type processes count toward the average. Failed or
            // other process types never skew it.
            query.addCriteria(CriteriaFactory.equals(query, ProcessQueryColumnPaths.RESULT,
                    "Complete"));
            query.addCriteria(CriteriaFactory.equals(query, ProcessQueryColumnPaths.PROCESS_TYPE,
                    "Build"));
            query.addCriteria(CriteriaFactory.in(query, ProcessQueryColumnPaths.PROCESS_ID,
                    processIds));
            query.orderBy(ProcessQueryColumnPaths.PROCESS_ID, OrderDirection.ASC);
            QueryResultList results = query.run();
            
            processIdToAverageDuration = getProcessIdToAverageDurationMap(results);
        }
        
        return processIdToAverageDuration;
    }

    /**
     * A helper method to build a map of process ids to average process duration
     * 
     * @param results - the results of a query that returned process ids and their avg durations
     * @return - a map of process ids to durations
     */
    private Map<Long, Long> getProcessIdToAverageDurationMap(QueryResultList results) {
        Map<Long, Long> processIdToAverageDuration = new HashMap<Long, Long>();
        
        // These result names must stay in step with the query above. The path PROCESS.PROCESS_ID
        // is read back as PROCESS_PROCESS_ID, and the AVG of DURATION as AVG(DURATION).
        QueryResultColumn processIdColumn = results.getColumn("PROCESS_PROCESS_ID");
        QueryResultColumn durationColumn = results.getColumn("AVG(DURATION)");
        
        for (QueryResult result : results) {
            // Values come back as strings. Long.valueOf throws NumberFormatException on a null or
            // non-numeric id.
            Long processId = Long.valueOf((String) result.getValue(processIdColumn));
            Long duration = StringConverter.stringToLong((String) result.getValue(durationColumn));
            // If an id appears in more than one row, the last row read wins.
            processIdToAverageDuration.put(processId, duration);
        }
        
        return processIdToAverageDuration;
    }
}
