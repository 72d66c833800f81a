/*
 * Wraps one mutable BSFManager reference, null until setManager is called, so holders can share
 * and later replace it.
 */
package com.torrotix.ubuild.runtime.scripting;

import org.apache.bsf.BSFManager;

public class BSFManagerHandle {
    private BSFManager manager = null;

    public BSFManager getManager() {
        return manager;
    }
    public void setManager(
            BSFManager manager) {
        this.manager = manager;
    }

}
