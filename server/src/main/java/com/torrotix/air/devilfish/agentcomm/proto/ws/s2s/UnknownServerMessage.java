package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import org.codehaus.jettison.json.JSONObject;

/**
 * A message of a type this server does not know, kept whole.
 */
public class UnknownServerMessage extends ServerMessage {
    private String type;
    private JSONObject message;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getMessage() {
        return message;
    }

    public void setMessage(JSONObject message) {
        this.message = message;
    }
}
