package com.torrotix.air.devilfish.agentcomm.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRestartMessage;

import org.junit.Test;

/**
 * A message the server sends to an agent comes back from the wire with the id it was sent with,
 * so an answer can be matched to its request.
 */
public class ProtocolSerializerTest {

    @Test
    public void aRestartMessageKeepsItsMessageIdOnTheWire() throws Exception {
        ProtocolSerializer serializer = new ProtocolSerializer();
        AgentRestartMessage sent = new AgentRestartMessage();
        sent.setMessageId("restart-1");

        AgentMessage received = serializer.deserialize(AgentMessage.class, serializer.serialize(sent));

        assertTrue(received instanceof AgentRestartMessage);
        assertEquals("restart-1", received.getMessageId());
    }
}
