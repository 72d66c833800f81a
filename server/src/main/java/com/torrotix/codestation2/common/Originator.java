package com.torrotix.codestation2.common;

import java.util.Map;

/**
 * The project and workflow on whose behalf the client asks.
 */
public class Originator {

    private final String project;
    private final String workflow;

    public Originator(String project, String workflow) {
        this.project = project;
        this.workflow = workflow;
    }

    public void addRequestParameters(Map<String, String> parameters) {
        parameters.put("project", project);
        parameters.put("workflow", workflow);
    }
}
