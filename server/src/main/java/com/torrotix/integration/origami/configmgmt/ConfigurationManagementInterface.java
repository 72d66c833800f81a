/*
 * The queries a configuration-management backend answers, each returning a Jettison JSONArray and
 * able to fail with JSONException or IOException. They cover listing a resource's versions,
 * fingerprint diffs between two resources or two versions, and a variance result for a single
 * resource.
 */
package com.torrotix.integration.origami.configmgmt;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

import java.io.IOException;

public interface ConfigurationManagementInterface {
    
    public JSONArray getVersionListFromConfigManagementServer(String resource1) throws JSONException, IOException;
    
    public JSONArray getFingerprintDiffFromConfigManagementServerForV1(String resource, String resOldVersion, String resNewVersion) throws JSONException, IOException;
    
    public JSONArray getFingerprintDiffFromConfigManagementServerForV2(String resource, String resOldVersion, String resNewVersion) throws JSONException, IOException;
    
    /**
     * In the Origami implementation, this two-resource form compares the latest version of each
     * resource.
     */
    public JSONArray getFingerprintDiffFromConfigManagementServer(String resource1, String resource2) throws JSONException, IOException;
    
    public JSONArray getFingerprintDiffFromConfigManagementServer(String resource1, String res1Version, String resource2, String res2Version) throws JSONException, IOException;
    
    public JSONArray getVarianceStringFromConfigManagementServer(String resource) throws JSONException, IOException;

}
