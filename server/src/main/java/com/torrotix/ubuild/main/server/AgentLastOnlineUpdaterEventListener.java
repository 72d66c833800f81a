/*
 * Records the current time as an agent's last-online time whenever a status change moves it into,
 * out of, or between online states. The listener is tied to AgentStatusChangeEvent and writes the
 * change through a system unit of work.
 */
package com.torrotix.ubuild.main.server;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.agent.events.AgentStatusChangeEvent;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.util.EventObject;

//
//Listens for status change events and 
//update the lastOnlineTime accordingly.
//
final class AgentLastOnlineUpdaterEventListener
implements EventListener {

	public Class getEventClass() {
		return AgentStatusChangeEvent.class;
	}
	
	public Criteria[] getCriteria() {
		return null;
	}
	
	public void handleEvent(EventObject event) {
		AgentStatusChangeEvent agentEvent = (AgentStatusChangeEvent)event;
		
		// The time is updated when either side is online, so coming online, going offline and
		// online-to-online changes all count; an offline-to-offline change leaves it untouched.
		if (agentEvent.getOldStatus().isOnline() || agentEvent.getNewStatus().isOnline()) {
			try {
				UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
				
				Agent agent = agentEvent.getSource();
				agent.setLastOnlineTime(System.currentTimeMillis());
				uow.commit();
			}
			catch (PersistenceException e) {
				// handleEvent declares no checked exceptions, so the persistence failure is
				// wrapped in an unchecked one.
				throw new PersistenceRuntimeException(e);
			}
		}
	}

}
