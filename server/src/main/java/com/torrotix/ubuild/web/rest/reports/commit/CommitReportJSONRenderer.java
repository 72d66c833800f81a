package com.torrotix.ubuild.web.rest.reports.commit;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.metrics.SeriesDataPoint;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.reporting.sourcechange.Change;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Renders the per-day commit report as JSON: one object per day, with the change sets committed
 * that day attached when known.
 */
public class CommitReportJSONRenderer extends BaseJSONRenderer {
    
    /**
     * Accepts arrays of commit and change data points plus a list of
     * change sets, builds the corresponding JSON representation into
     * a JSONArray, and returns it.
     * 
     * @param commits An array of commit data points.
     * @param changes An array of change data points.
     * @param changeSets A list of change sets
     * @return A JSONArray representation of the data structure.
     */
    public JSONArray toJSON(SeriesDataPoint[] commits, SeriesDataPoint[] changes, List<ChangeSet> changeSets) throws PersistenceException, JSONException {
        JSONArray result = new JSONArray();
        // Commits and changes are paired by index, so both arrays must list the same days in the
        // same order, and changes must be at least as long as commits.
        for (int i = 0; i < commits.length; i++) {
            Calendar date = Calendar.getInstance();
            date.setTime(commits[i].getDay());
            // This day string is also the key used to match change sets below, so both sides must
            // use the same date format.
            String dateName = new ReportingValuesHelper().getDateVal(date);
            long commit = commits[i].getValue();
            long change = changes[i].getValue();
            JSONObject json = new JSONObject();
            put(json, "day", dateName);
            put(json, "commit", commit);
            put(json, "change", change);
            
            List<ChangeSet> changeSetOnDay = new ArrayList<ChangeSet>();
            // A null or empty list, as in the undated and all-projects reports, just means no day
            // gets a "details" entry.
            if (changeSets != null && changeSets.size() > 0) {
                // Every day scans the whole list, so the cost grows with days times change sets.
                for (ChangeSet changeSet : changeSets) {
                    if (changeSet.getChangeDate().equalsIgnoreCase(dateName)) {
                        changeSetOnDay.add(changeSet);
                    }
                }
            }

            // "details" is left out rather than sent as an empty array when nothing matched that
            // day.
            if (!changeSetOnDay.isEmpty()) {
                put(json, "details", toChangeSetsJSON(changeSetOnDay));
            }
            result.put(json);
        }
        return result;
    }

    /**
     * Accepts a list of changeSets, builds the corresponding JSON representation into
     * a JSONArray, and returns it. Each ChangeSet in changeSets contains a list of changes, 
     * which will also be converted into JSON.
     * 
     * @param changeSets A list of ChangeSet.
     * @return A JSONArray representation of the data structure.
     */
    public JSONArray toChangeSetsJSON(List<ChangeSet> changeSets) throws JSONException {
        JSONArray array = new JSONArray();
        for (ChangeSet changeSet : changeSets) {
            JSONObject changeSetJson = new JSONObject();
            put(changeSetJson, "id", changeSet.getChangeSetId());
            put(changeSetJson, "comment", changeSet.getComment());
            // Sent as epoch milliseconds, not as the formatted day string.
            put(changeSetJson, "commitDate", changeSet.getDate().getTime());
            put(changeSetJson, "version", changeSet.getScmId());
            // Each change set must have a repository user, or this throws a NullPointerException.
            put(changeSetJson, "user", changeSet.getRepositoryUser().getRepositoryUserName());
            // Must not be null; an empty list renders as an empty "paths" array.
            List<Change> changes = changeSet.getChanges();
            JSONArray changesPathArray = changesToJSON(changes);
            put(changeSetJson, "paths", changesPathArray);
            array.put(changeSetJson);
        }
        return array;
    }

    /**
     * Accepts a list of changes, builds the corresponding JSON representation into
     * a JSONArray, and returns it.
     * 
     * @param changes A list of change.
     * @return A JSONArray representation of the data structure.
     */
    public JSONArray changesToJSON(List<Change> changes) throws JSONException {
        JSONArray changesPathArray = new JSONArray();
        for (Change change : changes) {
            JSONObject changePathJson = changeToJSON(change);
            changesPathArray.put(changePathJson);
        }
        return changesPathArray;
    }

    /**
     * Accepts a change , builds the corresponding JSON representation,
     * and returns it.
     * 
     * @param change A change.
     * @return A JSONObject representation of the data structure.
     */
    public JSONObject changeToJSON(Change change) throws JSONException {
        JSONObject changePathJson = new JSONObject();
        put(changePathJson, "path", change.getChangePath());
        put(changePathJson, "type", change.getChangeType());
        return changePathJson;
    }
    
}
