/*
 * Marks a failed latest build as claimed by putting a "claimedBy" object inside the existing
 * "latestBuild.error" object; it holds the user and, when not blank, the reason. It only decorates
 * an error object that is already present, such as the one BuildErrorDecorator writes, so it has
 * to run after that step. Otherwise, or when the user is null, the status is blank or the status
 * counts as success, the JSON is left unchanged.
 */
package com.torrotix.ubuild.web.rest.radiator.decorator;

import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class ClaimedByDecorator extends BaseJSONRenderer {
    
    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static ClaimedByDecorator instance;
    public ClaimedByDecorator() {}
    public static ClaimedByDecorator getInstance() {
        if (instance == null) {
            instance = new ClaimedByDecorator();
        }
        return instance;
    }

    public void doTransform(JSONObject json, String user, String reason)
    throws Exception {
        if (user != null) {
            JSONObject latestBuild = json.optJSONObject("latestBuild");
            if (latestBuild != null) {
                String statusStr = latestBuild.optString("status");
                if (StringUtils.isNotBlank(statusStr)) {
                    WorkflowStatusEnum status = WorkflowStatusEnum.getEnum(statusStr);
                    if (!status.isSuccess()) {
                        JSONObject error = latestBuild.optJSONObject("error");
                        if (error != null) {
                            JSONObject claimedBy = new JSONObject();
                            put(claimedBy, "user", user);
                            if (StringUtils.isNotBlank(reason)) {
                                put(claimedBy, "reason", reason);
                            }
                            put(error, "claimedBy", claimedBy);
                        }
                    }
                }
            }
        }
    }
}
