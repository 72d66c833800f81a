package com.torrotix.air.agent.cmd;

import com.torrotix.air.agent.comm.api.ApiClient;
import com.torrotix.air.agent.comm.api.SetLogStreamingModeRequest;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.util.UUID;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

/**
 * A service that manages communication of command state changes.
 */
public class CommandStateMachineService {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    /**
     * A class logger.
     */
    private static final Logger log = Logger.getLogger(CommandStateMachineService.class);

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * A factory and lookup for command state machine objects.
     */
    private final CommandStateMachineFactory csmFactory;

    /**
     * The thread-pool that executes command state machines.
     */
    private final Executor csmPool;

    /**
     * The communications thread pool.
     */
    private final Executor commPool;

    /**
     * The client.
     */
    private final ApiClient client;

    /**
     * Constructor.
     */
    public CommandStateMachineService(CommandStateMachineFactory csmFactory,
                                         Executor csmPool,
                                         Executor commPool,
                                         ApiClient client) {
        if (csmFactory == null) {
            throw new NullPointerException("csmFactory");
        }
        if (csmPool == null) {
            throw new NullPointerException("csmPool");
        }
        if (commPool == null) {
            throw new NullPointerException("commPool");
        }
        if (client == null) {
            throw new NullPointerException("client");
        }
        this.csmFactory = csmFactory;
        this.csmPool = csmPool;
        this.commPool = commPool;
        this.client = client;
    }

    /**
     * Requests that a command change its log streaming mode.
     */
    public void setLogStreamingMode(UUID commandId, boolean logStreamingMode) {
        // get the command state machine
        CommandStateMachine csm = csmFactory.getCommandStateMachine(commandId);
        // Ids with no registered machine are ignored without a log entry or server call.
        if (csm != null) {
            // check whether it's already done
            if (csm.isLogStreamingMode() != logStreamingMode) {
                // Only reached when the requested mode differs from the current one.
                csm.setLogStreamingMode(logStreamingMode);
                // The machine is run after the flag changes, so this run sees the new mode.
                csm.runStateMachine();
                log.info(String.format("Set log streaming mode: mode=%s csm=%s",
                                       logStreamingMode, commandId));
                // tell the server about the change
                SetLogStreamingModeRequest request = new SetLogStreamingModeRequest();
                request.setCommandId(commandId);
                request.setLogStreamingMode(logStreamingMode);
                // The server call goes to the comm pool, so this method does not wait on it. A
                // server failure is only logged by the runnable, and the local mode stays changed.
                commPool.execute(new SetLogStreamModeOnServer(request));
            }
        }
    }

    /**
     * Passes a command's new state to its state machine, creating and starting the
     * state machine if it doesn't exist.
     */
    public void updateStateMachine(UUID commandId,
                                   CommandState state,
                                   int stateVersion,
                                   LegacyRecoveryObject recoveryObject) {
        // will create the state machine if it doesn't exist
        CommandStateMachine csm = csmFactory.getCommandStateMachine(commandId);
        if (csm == null) {
            // The recovery object is used only when the machine is first created; for an existing
            // machine it is ignored.
            csm = csmFactory.createCommandStateMachine(commandId, recoveryObject);
            // The machine itself is the Runnable, started on the csm pool before it receives its
            // first state change below.
            csmPool.execute(csm);
        }

        if (csm != null) {
            // Every call, new machine or not, passes the state and version on.
            csm.onCommandStateChange(state, stateVersion);
        }
        else {
            throw new RuntimeException(
                String.format("Unexpected state: csm=null, id=%s, state=%s", commandId, state));
        }
    }

    /* ********************************************************************************************
     * CLASS CONTENTS
     * ********************************************************************************************/

    /**
     * A runnable to make a setLogStreamingMode call to the server.
     */
    class SetLogStreamModeOnServer implements Runnable {

        /**
         * The request.
         */
        private final SetLogStreamingModeRequest request;

        /**
         * Constructor.
         */
        SetLogStreamModeOnServer(SetLogStreamingModeRequest request) {
            if (request == null) {
                throw new NullPointerException("request");
            }
            this.request = request;
        }

        /**
         * Sets the log streaming mode on the server.
         */
        public void run() {
            try {
                // Catching Throwable keeps any failure inside this pool task and in the log.
                // Nothing retries the call.
                CommandStateMachineService.this.client.setLogStreamingMode(request);
            }
            catch (Throwable t) {
                log.error(String.format("Failed to set log streaming mode on server:" +
                                        " cmd=%s mode=%s",
                                        request.getCommandId(),
                                        request.isLogStreamingMode()),
                          t);
            }
        }
    }
}
