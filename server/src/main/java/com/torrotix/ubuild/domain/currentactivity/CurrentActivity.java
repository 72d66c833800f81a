/*
 * Abstract persistent type with no members of its own; CurrentActivityFactory names its class as
 * the target when it delegates summary queries.
 */
package com.torrotix.ubuild.domain.currentactivity;

import com.torrotix.ubuild.domain.persistent.Persistent;

abstract class CurrentActivity
implements Persistent {
    // **********************************************************************
    // Class data
    // **********************************************************************
    
    private static final long serialVersionUID = 1L;
}
