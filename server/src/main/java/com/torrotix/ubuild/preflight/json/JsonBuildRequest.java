package com.torrotix.ubuild.preflight.json;

import com.torrotix.ubuild.preflight.model.ObjectId;

import java.util.Map;

/**
 * A request for a preflight build of a process, with the host and port where the client serves
 * its changed files and the request properties.
 */
public class JsonBuildRequest {
    private final ObjectId project;
    private final ObjectId workflow;
    private final String serverHost;
    private final Integer serverPort;
    private final Map<String, String> properties;

    public JsonBuildRequest(ObjectId project, ObjectId workflow, String serverHost, Integer serverPort,
            Map<String, String> properties) {
        this.project = project;
        this.workflow = workflow;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.properties = properties;
    }

    public ObjectId getProject() {
        return project;
    }

    public ObjectId getWorkflow() {
        return workflow;
    }

    public String getServerHost() {
        return serverHost;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
