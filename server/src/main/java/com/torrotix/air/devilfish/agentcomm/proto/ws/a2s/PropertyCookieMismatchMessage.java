package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * The server holds another set of the agent's properties than the agent's cookie names.
 */
public class PropertyCookieMismatchMessage extends AgentMessage {
    private String propertyCookie;

    public String getPropertyCookie() {
        return propertyCookie;
    }

    public void setPropertyCookie(String propertyCookie) {
        this.propertyCookie = propertyCookie;
    }
}
