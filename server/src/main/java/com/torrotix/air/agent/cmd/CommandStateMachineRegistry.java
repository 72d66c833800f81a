/*
 * Maps each command id to its running state machine in a concurrent map, so machines can be
 * registered, looked up and removed from different threads without extra locking.
 */
package com.torrotix.air.agent.cmd;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The command state machines running on this agent, by command id.
 */
public class CommandStateMachineRegistry {

    private final Map<UUID, CommandStateMachine> machines = new ConcurrentHashMap<UUID, CommandStateMachine>();

    void register(CommandStateMachine csm) {
        // A machine registered under an id that is already present replaces the earlier one.
        machines.put(csm.getId(), csm);
    }

    void unregister(CommandStateMachine csm) {
        // The two-argument remove deletes the entry only while it still maps to this very machine,
        // so a newer machine registered under the same id is left in place.
        machines.remove(csm.getId(), csm);
    }

    CommandStateMachine get(UUID commandId) {
        return machines.get(commandId);
    }
}
