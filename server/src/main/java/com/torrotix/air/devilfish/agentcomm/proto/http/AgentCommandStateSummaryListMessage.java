package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.ArrayList;

/**
 * The server's list of an agent's commands with their states.
 */
public class AgentCommandStateSummaryListMessage extends ArrayList<AgentCommandStateSummary> {
    private static final long serialVersionUID = 1L;
}
