/*
 * Checks that a failed properties request for an agent endpoint, followed by a successful version
 * reply for the same endpoint, leaves no agent stored for it. Both listeners report into one
 * AgentInformationCallback. The database, started once for the class, is read inside a system unit
 * of work.
 */
package com.torrotix.ubuild.services.agent;

import static org.junit.Assert.assertNull;

import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.integration.origami.commons.util.atomicstate.AtomicState;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.main.server.LoginTest;
import com.torrotix.ubuild.persistence.UnitOfWork;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On the server's database as LoginTest starts it, feeds an agent's replies to the listeners the
 * agent control hands them to.
 */
public class AgentControlListenerTest {

    @BeforeClass
    public static void startDatabase() throws Exception {
        LoginTest.startSecurity();
    }

    @AfterClass
    public static void stopDatabase() throws Exception {
        LoginTest.stop();
    }

    @Test
    public void anAgentWhosePropertiesRequestFailedIsNotStored() throws Exception {
        AgentInformationCallback callback =
                new AgentInformationCallback(new AtomicState<EndpointState>(new EndpointState()), "unanswered");
        // The properties failure is reported first, then the version success, both for the same
        // endpoint id; this order is the case under test.
        new AgentControlAgentPropertiesListener("unanswered", callback).handleFailure(StatusCode.INTERNAL_SERVER_ERROR);
        new AgentControlAgentVersionListener("unanswered", callback).handleSuccess("unanswered", "1.0", "/agent");
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // The lookup runs inside the unit of work opened above, and the finally block closes
            // it even when the assertion fails.
            assertNull(AgentFactory.getInstance().restoreByEndpointId("unanswered"));
        }
        finally {
            uow.close();
        }
    }
}
