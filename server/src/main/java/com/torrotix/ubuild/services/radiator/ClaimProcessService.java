/*
 * Keeps claims on processes in memory, keyed by process id, behind one lazily created shared
 * instance. Building that instance also registers a listener for workflow-end events.
 */
package com.torrotix.ubuild.services.radiator;

import com.torrotix.ubuild.services.event.EventService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClaimProcessService {
    
    private static ClaimProcessService instance = null;
    
    /**
     * Synchronized so that two threads making the first call at the same time cannot both build an
     * instance and register a listener twice.
     */
    public static synchronized ClaimProcessService getInstance() {
        if (instance == null) {
            instance = new ClaimProcessService();
        }
        return instance;
    }
    
    /**
     * A ConcurrentHashMap lets the listener remove claims while other threads add or read them; a
     * null id or claim throws NullPointerException.
     */
    private Map<Long, Claim> claimedProcesses = new ConcurrentHashMap<Long, Claim>();
    
    private ClaimProcessWorkflowEndEventListener listener = 
            new ClaimProcessWorkflowEndEventListener();                                                               

    public ClaimProcessService() {
        EventService.getInstance().registerEventListener(listener);
    }
    
    public void addClaim(Long processId, Claim claim) {
        claimedProcesses.put(processId, claim);
    }
    
    public Claim removeClaim(Long processId) {
        return claimedProcesses.remove(processId);
    }
    
    public Claim getClaim(Long processId) {
        return claimedProcesses.get(processId);
    }
}
