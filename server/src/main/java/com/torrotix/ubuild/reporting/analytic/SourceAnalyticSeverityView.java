/*
 * Counts a report's findings per severity and orders the severities from least to most frequent.
 * setReport must be called first: it rebuilds both the count map and the sorted list, and the two
 * getters throw IllegalStateException until it has run.
 */
package com.torrotix.ubuild.reporting.analytic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SourceAnalyticSeverityView {

    private HashMap<String, Integer> map;
    private ArrayList<String> severityList;

    /**
     * Sorts ascending by count; entries with equal counts keep the HashMap's iteration order,
     * because Collections.sort is stable.
     */
    static class EntryComparator implements Comparator<Map.Entry<String, Integer>> {
        @Override
        public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
            return o1.getValue().compareTo(o2.getValue());
        }
    }

    public void setReport(SourceAnalyticReport report) {
        // gather and sort the list of severity types
        map = new HashMap<String, Integer>();
        for (SourceAnalyticFinding finding: report.getFindings()) {
            String severity = finding.getSeverity();
            // A null severity is counted like any other key.
            Integer count = map.get(severity);
            if (count == null) {
                map.put(severity, 1);
            }
            else {
                map.put(severity, count+1);
            }
        }

        ArrayList<Map.Entry<String,Integer>> entryList = new ArrayList<Map.Entry<String,Integer>>(map.entrySet());
        Collections.sort(entryList, new EntryComparator());

        // load the sorted list of severities
        severityList = new ArrayList<String>();
        for (Map.Entry<String, Integer> entry : entryList) {
            severityList.add(entry.getKey());
        }
    }

    public String[] getSeverities() {
        if (severityList == null) {
            throw new IllegalStateException("Report must be set");
        }
        return severityList.toArray(new String[severityList.size()]);
    }

    /**
     * Returns null rather than zero for a severity that does not occur in the report.
     */
    public Integer getSeverityCount(String severity) {
        if (map == null) {
            throw new IllegalStateException("Report must be set");
        }
        return map.get(severity);
    }

    /**
     * Lists the pairs in sorted order, so counts of Low 5 and High 2 give "High: 2, Low: 5".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String severity : severityList) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(severity).append(": ").append(map.get(severity));
        }
        return sb.toString();
    }
    
}
