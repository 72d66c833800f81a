/*
 * Carries agent properties and turns them into a SetAgentPropertiesMessage holding the property
 * cookie, a caller-supplied version and the property map.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.agent.comm.AgentProperties;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentPropertiesMessage;

public class SetAgentPropertiesRequest
        extends ApiRequest
{
    private AgentProperties properties;


    public AgentProperties getProperties() {
        return this.properties;
    }


    public void setProperties(AgentProperties properties) {
        this.properties = properties;
    }
    
    
    /**
     * properties must be set first, or the cookie lookup throws NullPointerException. The version
     * comes from the caller, not from this request.
     */
    SetAgentPropertiesMessage toMessage(String version) {
        SetAgentPropertiesMessage msg = new SetAgentPropertiesMessage();
        msg.setPropertyCookie(this.properties.getPropertyCookie());
        msg.setVersion(version);
        msg.setProperties(this.properties.getPropertyMap());
        return msg;
    }
}
