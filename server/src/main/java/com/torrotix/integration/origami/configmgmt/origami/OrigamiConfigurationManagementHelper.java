/*
 * Talks to an Origami server through OrigamiRestClient to list a system's versions and to compare
 * two configuration snapshots. Each snapshot arrives as JSON text made of flat keyed features.
 * translateFeaturesToRootEntriesJSONArray parses it, and getJSONArrayFromFeatures, with
 * getOrCreateMapEntry, rebuilds it as a tree of nodes with name, children and attributes, each
 * tagged varianceType NONE. diffAndMerge then pairs top-level nodes by name, merges each pair
 * through the variance builders and tags nodes found only on the new side ADDED. Every public call
 * builds a fresh client from the stored URL.
 */
package com.torrotix.integration.origami.configmgmt.origami;

import com.torrotix.integration.origami.OrigamiRestClient;
import com.torrotix.integration.origami.cm.variance.Entry;
import com.torrotix.integration.origami.cm.variance.MergedVarianceEntryBuilder;
import com.torrotix.integration.origami.cm.variance.VarianceResultsBuilder;
import com.torrotix.integration.origami.configmgmt.ConfigurationManagementInterface;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class OrigamiConfigurationManagementHelper implements ConfigurationManagementInterface {
	private static final Logger log = Logger.getLogger(OrigamiConfigurationManagementHelper.class);
	/**
	 * Base URL, stripped of one trailing slash by the constructor.
	 */
	private String configManagerUrl;
	/**
	 * Comma-separated feature prefixes for the query; null or blank selects the file and config
	 * defaults.
	 */
	private String origamiFeatures;
	
	public OrigamiConfigurationManagementHelper(String url, String features) {
	    configManagerUrl = url;
	    if (configManagerUrl.endsWith("/")) {
	        configManagerUrl = configManagerUrl.substring(0, configManagerUrl.length() - 1);
	    }
	    origamiFeatures = features;
	}

	/**
	 * Returns the version keys in the order the returned map iterates them; the dates are dropped.
	 */
	public JSONArray getVersionListFromConfigManagementServer(String resParam) throws JSONException, IOException {
		JSONArray result = new JSONArray();

		OrigamiRestClient client = new OrigamiRestClient(getOrigamiURL());
		Map<String, Date> versionMap = client.getVersionMapFromOrigami(resParam);

		// Go through all versions and add them all to the result
		for (Map.Entry<String, Date> ent: versionMap.entrySet()) {
			result.put(ent.getKey());
		}

		return result;
	}

	/**
	 * "-1" is the marker the four-argument form reads as "use the latest bookmark".
	 */
	public JSONArray getFingerprintDiffFromConfigManagementServer(
			String res1Param, String res2Param) throws JSONException, IOException {
		return getFingerprintDiffFromConfigManagementServer(res1Param, "-1", res2Param, "-1");
	}
	
	/**
	 * Resolves each "-1" version to that system's latest bookmark, then fetches both bookmarks
	 * with the same feature query. Each is turned into a tree, and the two are merged with the
	 * first system as the base. A null bookmark string leaves an empty array on that side.
	 */
	public JSONArray getFingerprintDiffFromConfigManagementServer(
	      String res1Param, String res1Version, String res2Param, String res2Version) throws JSONException, IOException {
        OrigamiRestClient client = new OrigamiRestClient(getOrigamiURL());
        String systemName1 = res1Param;
        String systemName2 = res2Param;
        
        // equals is called on the version, so a null version throws rather than meaning "latest".
        if (res1Version.equals("-1")) {
            res1Version = client.getLatestBookmark(systemName1);
        }
        
        if (res2Version.equals("-1")) {
            res2Version = client.getLatestBookmark(systemName2);
        }
        
        String queryString = getOrigamiQueryString();
        JSONArray bookmarkArray = new JSONArray();
        JSONArray featuresArray = new JSONArray();
        
        String bookmarkString = client.getBookmarkFromOrigami(systemName1, res1Version, queryString);
        if (bookmarkString != null) {
            bookmarkArray = translateFeaturesToRootEntriesJSONArray(bookmarkString, true);
        }
        
        bookmarkString = null;
        String featuresString = client.getBookmarkFromOrigami(systemName2, res2Version, queryString);

        if (featuresString != null) {
            featuresArray = translateFeaturesToRootEntriesJSONArray(featuresString, true);
        }
        
        featuresString = null;
        
        // featuresArray is never null here, so diffAndMerge always takes its pairing branch.
        JSONArray finalResults = diffAndMerge(bookmarkArray, featuresArray);
        
		return finalResults;
	}
	
	/**
	 * Latest bookmark of the first system against the given version of the second.
	 */
	public JSONArray getFingerprintDiffFromConfigManagementServerForV2(
            String res1Param, String res2Param, String res2Version) throws JSONException, IOException {
        return getFingerprintDiffFromConfigManagementServer(res1Param, "-1", res2Param, res2Version);
    }
    
    /**
     * Given version of the first system against the latest bookmark of the second.
     */
    public JSONArray getFingerprintDiffFromConfigManagementServerForV1(
            String res1Param, String res1Version, String res2Param) throws JSONException, IOException {
        return getFingerprintDiffFromConfigManagementServer(res1Param, res1Version, res2Param, "-1");
    }
	
	/**
	 * Compares the system's latest bookmark with its current features from getFeaturesFromOrigami,
	 * so the result shows how the live state differs from the last bookmark.
	 */
	public JSONArray getVarianceStringFromConfigManagementServer(String resParam) throws JSONException, IOException {
		OrigamiRestClient client = new OrigamiRestClient(getOrigamiURL());
        String systemName = resParam;
        String latestBookmark = client.getLatestBookmark(systemName);
        if (log.isDebugEnabled()) {
            log.debug(latestBookmark);
        }
        String queryString = getOrigamiQueryString();
        JSONArray bookmarkArray = new JSONArray();
        JSONArray featuresArray = new JSONArray();
        
        String bookmarkString = client.getBookmarkFromOrigami(systemName, latestBookmark, queryString);
        if (bookmarkString != null) {
            bookmarkArray = translateFeaturesToRootEntriesJSONArray(bookmarkString, true);
        }
        
        // Drops this method's reference to the raw text before the second fetch.
        bookmarkString = null;
        String featuresString = client.getFeaturesFromOrigami(systemName, queryString);

        if (featuresString != null) {
            featuresArray = translateFeaturesToRootEntriesJSONArray(featuresString, true);
        }
        
        featuresString = null;
        
        JSONArray finalResults = diffAndMerge(bookmarkArray, featuresArray);
        
		return finalResults;
	}
	
	/**
	 * Output keeps the base order: each base node is merged when a same-named node exists in
	 * featuresArray, otherwise it is kept as is, still NONE. After that come the unpaired new
	 * nodes, tagged ADDED. Both input arrays are changed in place: every paired slot in each is
	 * overwritten with null.
	 */
	private JSONArray diffAndMerge(JSONArray bookmarkArray, JSONArray featuresArray) throws JSONException {
	    JSONArray result = bookmarkArray;
	    JSONArray finalResults = result;
	    
	    if (featuresArray != null) {
    	    finalResults = new JSONArray();
    	    JSONArray tempResults = result;
    	    JSONArray updated = featuresArray; 
    	    
    	    // Only slot i is nulled in tempResults, after it has been read, so getJSONObject(i)
    	    // never meets a null.
    	    for (int i = 0; i < tempResults.length(); i++) {
    	        int diffObjectIndex = -1;
    	        JSONObject curObject = tempResults.getJSONObject(i);
    	        String name = curObject.getString("name");
    	        JSONObject diffingObject = null;
    	        // Linear search for the first non-null same-named node. Slots already paired are
    	        // null and skipped, so each new node pairs with at most one base node.
    	        for (int j = 0; j < updated.length(); j++) {
    	            if (updated.isNull(j) == false) {
        	            JSONObject innerObject = updated.getJSONObject(j);
        	            String innerName = innerObject.getString("name");
        	            if (innerName.equals(name)) {
        	                diffingObject = innerObject;
        	                diffObjectIndex = j;
        	                break;
        	            }
    	            }
    	        }
    	        
    	        JSONObject finalObject = curObject;
    	        if (diffingObject != null) {
    	            // If the variance builder yields no root entry, the base object is kept
    	            // unchanged; otherwise base and diff are merged into the output object.
    	            Entry curEntry = Entry.createEntryFromJSONObject(curObject);
    	            VarianceResultsBuilder builder = new VarianceResultsBuilder(curEntry, Entry.createEntryFromJSONObject(diffingObject));
    	            Entry diffEntry = builder.build().getRootEntry();
    	            builder = null;
    	            if (diffEntry != null) {
                        MergedVarianceEntryBuilder mergeBuilder = new MergedVarianceEntryBuilder(curEntry, diffEntry);
                        finalObject = mergeBuilder.build().getJSONObject();
                        mergeBuilder = null;
    	            }
    	            curEntry = null;
    	            diffEntry = null;
    	            diffingObject = null;
    	            // Nulling the paired slot stops it from pairing again or being reported as
    	            // ADDED below.
    	            updated.put(diffObjectIndex, (JSONObject) null);
    	            tempResults.put(i, (JSONObject) null);
    	            
    	            curObject = null;
    	        }
    	        
    	        finalResults.put(finalObject);
    	    }
    	    
    	    // Any slot still non-null had no same-named base node, so its whole subtree is tagged
    	    // ADDED.
    	    for (int i = 0; i < updated.length(); i++) {
    	        if (updated.isNull(i) == false) {
    	            JSONObject finObject = updated.getJSONObject(i);
    	            updateVarianceType(finObject, "ADDED");
    	            finalResults.put(finObject);
    	        }
    	    }
    	}
	    
	    return finalResults;
	}

	/**
	 * Tags the node and each of its attributes, then recurses into children, so a whole subtree
	 * gets one type. A missing attributes or children array is skipped, because optJSONArray
	 * returns null for it.
	 */
	private void updateVarianceType(JSONObject obj, String varType) throws JSONException {
	    obj.put("varianceType", varType);
	    
	    JSONArray atts = obj.optJSONArray("attributes");
        JSONArray children = obj.optJSONArray("children");
        
        if (atts != null) {
            for (int i = 0; i < atts.length(); i++) {
                JSONObject subObj = atts.getJSONObject(i);
                subObj.put("varianceType", varType);
            }
        }
        
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject subObj = children.getJSONObject(i);
                updateVarianceType(subObj, varType);
            }
        }
	}
	
	/**
	 * Malformed text throws JSONException from the parse.
	 */
	private JSONArray translateFeaturesToRootEntriesJSONArray(String featureString, boolean addVarianceTypeNone) throws JSONException {
	    long startTime = System.currentTimeMillis();
	    JSONObject featureJson = new JSONObject(featureString);
	    if (log.isTraceEnabled()) {
	        log.trace("Took " + (System.currentTimeMillis() - startTime) + " milliseconds to parse JSON!");
	    }
	    JSONArray result = getJSONArrayFromFeatures(featureJson, addVarianceTypeNone);
	    
	    return result;
	}
	
	/**
	 * Each non-null feature must be a JSON object, or the JSONException propagates. Its key
	 * becomes a tree path, and its fields other than name become attribute objects with name and
	 * value. A later feature with the same path replaces the attributes set by an earlier one.
	 */
	private JSONArray getJSONArrayFromFeatures(JSONObject featureJson, boolean addVarianceTypeNone) throws JSONException {
	    JSONArray result = new JSONArray();
	    
	    Map<String, JSONObject> curMap = new HashMap<String, JSONObject>();
        
        Iterator<String> iter = featureJson.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (featureJson.isNull(key) == false) {
                JSONObject cur = null;
                try {
                    cur = featureJson.getJSONObject(key);
                    
                } catch (JSONException e) {
                    //Failed to get object.
                    throw e;
                }
                // Drops everything up to the first colon. For example, "x:config:/etc/a" becomes
                // "config:/etc/a", which the next step turns into "file:/etc/a".
                String finalKey = key.substring(key.indexOf(":") + 1);
                
                if (finalKey.startsWith("config")) {
                    finalKey = finalKey.substring(finalKey.indexOf(":") + 1);
                    finalKey = "file:" + finalKey;
                }
                
                JSONObject finalObject = getOrCreateMapEntry(curMap, finalKey, addVarianceTypeNone);
                JSONArray attrs = new JSONArray();
                
                try {
                    // The name comes from the feature's own name field, or else from the path
                    // after its first colon.
                    finalObject.put("name", cur.getString("name"));
                } catch (JSONException e) {
                    finalObject.put("name", finalKey.substring(finalKey.indexOf(":") + 1));
                }
                
                if (addVarianceTypeNone) {
                    finalObject.put("varianceType", "NONE");
                }
                Iterator<String> curIter = cur.keys();
                while (curIter.hasNext()) {
                    String curName = curIter.next();
                    if (!curName.equals("name")) {
                        JSONObject attrObject = new JSONObject();
                        if (addVarianceTypeNone) {
                            attrObject.put("varianceType", "NONE");
                        }
                        
                        attrObject.put("name", curName);
                        try {
                            // The value is read as a string, falling back to a double when that
                            // read throws.
                            attrObject.put("value", cur.getString(curName));
                        } catch (JSONException e) {
                            attrObject.put("value", cur.getDouble(curName));
                        }
                        
                        attrs.put(attrObject);
                    }
                }
                
                finalObject.put("attributes", attrs);
            }    
        }
        
        // Only map keys without a colon are returned as roots. A path such as file:/etc/a
        // therefore contributes just its root node file, with /, /etc and /etc/a nested beneath
        // it.
        for (String key : curMap.keySet()) {
            if (key != null && key.indexOf(":") == -1) {
                JSONObject add = curMap.get(key);
                result.put(add);
            }
        }	    
	    
	    return result;
	}
	
	/**
	 * Returns the node for path, creating it and any missing ancestors first. A new node is named
	 * by the text after the first colon, with an empty name becoming "/". It is tagged NONE, given
	 * empty children and attributes, appended to its parent's children and stored in curMap under
	 * the full path.
	 */
	private JSONObject getOrCreateMapEntry(Map<String, JSONObject> curMap, String path, boolean addVarianceTypeNone) throws JSONException {
	    JSONObject result = null;
	    if (curMap.containsKey(path)) {
	        result = curMap.get(path);
	    } else {        
            String parentPath = path;
            int backSlashIndex = path.lastIndexOf("\\");
            int forwardSlashIndex = path.lastIndexOf("/");
            int colonIndex = path.lastIndexOf(":");
            
            // The parent is cut at the last '/', else the last '\', else the last ':'. "file:/a"
            // gives "file:", then "file:" gives "file", which has no separator and is a root.
            if (forwardSlashIndex != -1) {
                parentPath = path.substring(0, forwardSlashIndex);
            } else if( backSlashIndex != -1) {
                parentPath = path.substring(0, backSlashIndex);
            } else if( colonIndex != -1) {
                parentPath = path.substring(0, colonIndex);
            }
            
            JSONObject parent = null;
            if (parentPath.equals(path) == false) {
                parent = getOrCreateMapEntry(curMap, parentPath, addVarianceTypeNone);
            } else {
                // A root gets a wrapper stored under its own path, but the put further down
                // replaces that entry with the same-named child. Later lookups of the root
                // therefore return the child, and the wrapper is no longer in curMap.
                parent = new JSONObject();
                parent.put("name", parentPath);
                parent.put("varianceType", "NONE");
                curMap.put(parentPath, parent);
            }
	        
	        JSONObject childObject = new JSONObject();
	        String finalName = path;
	        if (path.indexOf(":") != -1) {
	            finalName = path.substring(path.indexOf(":") + 1);
	        }
	        
	        if (finalName.equals("")) {
	            finalName = "/";
	        }
	        
	        childObject.put("name", finalName);
	        childObject.put("varianceType", "NONE");
	        JSONArray childrenArray = null;
	        
	        // getJSONArray throws when the parent has no children array yet. Only a root wrapper
	        // starts without one, so it gets one here.
	        try {
	            childrenArray = parent.getJSONArray("children");
	        } catch (JSONException e) {
	            childrenArray = new JSONArray();
	            parent.put("children", childrenArray);
	        }
	        
	        childrenArray.put(childObject);
	        
	        childObject.put("children", new JSONArray());
	        childObject.put("attributes", new JSONArray());
	        
	        curMap.put(path, childObject);
	        
	        result = childObject;
	        
	    }
        
        return result;
	}
	
	/**
	 * Joins the features with commas, each followed by '*'; with none configured this yields
	 * "file:*,config:*". The whole string is trimmed but each item is not, so "a, b" gives "a*,
	 * b*".
	 */
	private String getOrigamiQueryString() {
	    StringBuilder queryStringBuilder = new StringBuilder();
	    
	    String[] features = null;
	    if (this.origamiFeatures == null || this.origamiFeatures.trim().equals("")) {

            features = "file:,config:".split(",");
	    } else {
	        features = this.origamiFeatures.trim().split(",");
	    }
	    
	    boolean first = true;
	    for (String feature : features) {
	        if (first == false) {
	            queryStringBuilder.append(",");
	        } else {
	            first = false;
	        }
	        
	        queryStringBuilder.append(feature)
	            .append("*");
	    }
	    
	    return queryStringBuilder.toString();
	}
	
	private String getOrigamiURL() {
	    return this.configManagerUrl;
	}
}
