/*
 * Turns two parallel per-day series for a build process, build counts and average build times,
 * into a JSON array with one object per day holding day, count and duration.
 */
package com.torrotix.ubuild.web.rest.reports.build.process;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.metrics.SeriesDataPoint;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.Calendar;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProcessBuildReportJSONRenderer extends BaseJSONRenderer {

    public JSONArray toJSON(SeriesDataPoint[] buildCounts, SeriesDataPoint[] buildTimes) 
    throws PersistenceException, JSONException {

        JSONArray array = new JSONArray();
        
        // The loop follows buildCounts, and entries are paired by index. buildTimes needs at least
        // as many entries, with entry i describing the same day as buildCounts[i].
        for (int i = 0; i < buildCounts.length; i++) {  
            Calendar date = Calendar.getInstance();
            date.setTime(buildCounts[i].getDay());
            // The day label comes only from the count series; the time series supplies only the
            // duration value.
            String dateName = new ReportingValuesHelper().getDateVal(date);
            long count = buildCounts[i].getValue();
            // Durations are written as doubles, while counts stay long.
            double duration = buildTimes[i].getValue().doubleValue();
            
            JSONObject json = new JSONObject();
            put(json, "day", dateName);
            put(json, "count", count);
            put(json, "duration", duration);
            
            array.put(json);
       }
        return array;
    }

}
