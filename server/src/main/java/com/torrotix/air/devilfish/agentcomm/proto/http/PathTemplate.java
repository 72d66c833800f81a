package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * An API path with a placeholder such as AGENT_ID or COMMAND_ID.
 */
public class PathTemplate {

    private final String template;

    public PathTemplate(String template) {
        this.template = template;
    }

    /**
     * @return the path with the placeholder replaced by the URL-encoded text of the value
     */
    public String getPath(String placeholder, Object value) {
        try {
            return template.replace(placeholder, URLEncoder.encode(String.valueOf(value), "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return template;
    }
}
