package com.torrotix.ubuild.dashboard;

import com.torrotix.ubuild.domain.persistent.Persistent;

/**
 * The DashBoard domain class will be a gateway to showing all sorts of metrics and summary information that 
 * needs to be aggregated from the base persistent data of this system.
 */
public abstract class Dashboard implements Persistent {
    /**
     * Abstract base for dashboard views, treated by the persistence layer as a Persistent object.
     */
    private static final long serialVersionUID = 1L;

    public Dashboard() {
    }

}
