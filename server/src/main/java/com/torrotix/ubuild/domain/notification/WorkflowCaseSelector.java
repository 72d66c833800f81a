/*
 * Persistent type that decides whether it accepts a given event.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.ubuild.domain.persistent.Persistent;

import java.util.EventObject;

public interface WorkflowCaseSelector extends Persistent {
    public boolean accept(EventObject event);
}
