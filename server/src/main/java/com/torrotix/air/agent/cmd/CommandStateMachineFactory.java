/*
 * Builds command state machines and keeps them findable by command id. Each new machine is given
 * the executor, child-process factory, client and registry held here, and it is registered before
 * it is returned. Lookups read the same registry, so getCommandStateMachine can see a machine as
 * soon as createCommandStateMachine has returned it.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.agent.comm.api.ApiClient;

import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * A factory that handles the creation of CommandStateMachine objects.
 */
public class CommandStateMachineFactory {

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * The registry of existing command state machines.
     */
    private final CommandStateMachineRegistry csmRegistry;

    /**
     * A factory for ChildProcess instances.
     */
    private final ChildProcessFactory cpFactory;

    /**
     * A thread pool.
     */
    private final Executor executor;

    /**
     * The client.
     */
    private final ApiClient client;

    /**
     * Constructor.
     */
    public CommandStateMachineFactory(Executor executor, CommandStateMachineRegistry csmRegistry,
                                      ChildProcessFactory cpFactory, ApiClient client) {
        // Each of the four collaborators is checked here, so a missing one fails when the factory
        // is built, with the parameter's name as the message.
        if (executor == null) {
            throw new NullPointerException("executor");
        }
        if (csmRegistry == null) {
            throw new NullPointerException("csmRegistry");
        }
        if (cpFactory == null) {
            throw new NullPointerException("cpFactory");
        }
        if (client == null) {
            throw new NullPointerException("client");
        }
        this.executor = executor;
        this.csmRegistry = csmRegistry;
        this.cpFactory = cpFactory;
        this.client = client;
    }

    /**
     * Returns whatever the registry holds for the id. CommandStateMachineService treats a null
     * result as "no machine yet" and creates one.
     */
    public CommandStateMachine getCommandStateMachine(UUID commandId) {
        return csmRegistry.get(commandId);
    }


    /**
     * This method does not look for an existing machine with the same id, so callers look one up
     * first. The recoveryObject is null when no legacy recovery file matched the command.
     */
    public CommandStateMachine createCommandStateMachine(UUID commandId, LegacyRecoveryObject recoveryObject) {

        CommandStateMachine csm = new CommandStateMachine(commandId, client, cpFactory, csmRegistry,
                                                          executor, recoveryObject);

        // Registration comes before the return, so the machine is already in the registry when the
        // caller hands it to a pool to run.
        csmRegistry.register(csm);

        return csm;
    }
}
