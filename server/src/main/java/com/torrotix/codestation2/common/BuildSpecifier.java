package com.torrotix.codestation2.common;

import java.util.Map;

/**
 * Picks a build life: by id, or the latest one with a stamp or a status. Null fields are not sent.
 */
public class BuildSpecifier {

    private final Long buildLifeId;
    private final String stamp;
    private final String status;

    public BuildSpecifier(Long buildLifeId, String stamp, String status) {
        this.buildLifeId = buildLifeId;
        this.stamp = stamp;
        this.status = status;
    }

    public void addRequestParameters(Map<String, String> parameters) {
        if (buildLifeId != null) {
            parameters.put("buildLife", buildLifeId.toString());
        }
        if (stamp != null) {
            parameters.put("stamp", stamp);
        }
        if (status != null) {
            parameters.put("status", status);
        }
    }
}
