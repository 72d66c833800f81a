/*
 * Converts log FileInfo entries into JSON. Each entry gets a display name from LogNamingHelper, a
 * path relative to the base log directory and the platform path separator. An array overload maps
 * each entry in order and returns an empty array for null.
 */
package com.torrotix.ubuild.web.rest.jobtrace.steptrace.logfileinfo;

import com.torrotix.ubuild.runtime.paths.LogPathHelper;
import com.torrotix.ubuild.services.file.FileInfo;
import com.torrotix.ubuild.services.logging.LogNamingHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.io.File;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class LogFileInfoJSONRenderer extends BaseJSONRenderer {

    public JSONObject toJSON(FileInfo fileInfo) throws JSONException {
        JSONObject json = new JSONObject();

        LogNamingHelper logNamingHelper = LogNamingHelper.getInstance();
        String logName = logNamingHelper.getName(fileInfo.getName());

        LogPathHelper logPathHelper = LogPathHelper.getInstance();
        String baseLogPath = logPathHelper.getBaseLogPath();

        // get rid of unnecessary stuff in the beginning of unresolved path
        String logPath = fileInfo.getUnresolvedPath().substring(baseLogPath.length() + 1);

        String pathSeparator = File.separator;

        put(json, "logName", logName);
        put(json, "logPath", logPath);
        put(json, "pathSeparator", pathSeparator);

        return json;
    }

    public JSONArray toJSON(FileInfo[] fileInfos) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        if (fileInfos != null) {

            for (FileInfo fileInfo : fileInfos) {

                jsonArray.put(toJSON(fileInfo));

            }
        }

        return jsonArray;
    }

}
