/*
 * Adapts the generic event listener to agent status changes. getEventClass advertises
 * AgentStatusChangeEvent, and handleEvent passes only instances of that class to the subclass's
 * statusChanged.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.ubuild.services.agent.events.AgentStatusChangeEvent;
import com.torrotix.ubuild.services.event.EventListener;

import java.util.EventObject;

/**
 * Listener for agent status changes.
 */
@SuppressWarnings("unchecked")
public abstract class AgentStatusChangeListener implements EventListener {
    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void handleEvent(EventObject evt) {
        // Events of any other type, and null, fail the instanceof test and are ignored without an
        // error.
        if (evt instanceof AgentStatusChangeEvent) {
            statusChanged((AgentStatusChangeEvent) evt);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Class getEventClass() {
        return AgentStatusChangeEvent.class;
    }
    
    /**
     * Called for each agent status change event received.
     */
    public abstract void statusChanged(AgentStatusChangeEvent event);
}
