/*
 * Turns the parallel per-day series of build counts and average build times into a JSON array.
 * Each day becomes an object with day, count and duration.
 */
package com.torrotix.ubuild.web.rest.reports.build.projects;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.metrics.SeriesDataPoint;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.Calendar;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProjectsBuildReportJSONRenderer  extends BaseJSONRenderer {

    public ProjectsBuildReportJSONRenderer() {
    }
    
    public JSONArray toJSON(SeriesDataPoint[] buildCounts, SeriesDataPoint[] buildTimes) 
    throws PersistenceException, JSONException {

        JSONArray result = new JSONArray();
        // Output length follows buildCounts. Entry i of buildTimes is read alongside it, so that
        // series must be at least as long and ordered by the same days.
        for (int i = 0; i < buildCounts.length; i++) {  
            Calendar date = Calendar.getInstance();
            date.setTime(buildCounts[i].getDay());
            String dateName = new ReportingValuesHelper().getDateVal(date);
            long count = buildCounts[i].getValue();
            // A fresh Calendar per entry keeps one day's time from carrying over to the next
            // entry's label.
            double duration = buildTimes[i].getValue().doubleValue();
            
            JSONObject json = new JSONObject();
            put(json, "day", dateName);
            put(json, "count", count);
            put(json, "duration", duration);
            
            result.put(json);
       }
        return result;
    }
}
