/*
 * Collects the outcome of dependency planning: warn and fail flags, a conflict message, and the
 * configs to skip and to transfer, each list kept in the order added. The getters return fresh
 * arrays, so later additions do not appear in an array already returned.
 */
package com.torrotix.ubuild.codestation;

import java.util.ArrayList;
import java.util.List;

public class DependencyPlan {

    private boolean warn = false;
    private boolean fail = false;
    private String conflictMessage = null;
    private List<DependencyConfig> skipList = new ArrayList<DependencyConfig>();
    private List<DependencyConfig> transferList = new ArrayList<DependencyConfig>();

    /**
     * The flag can only be raised; no method clears it again.
     */
    public void setWarn() {
        this.warn = true;
    }
    
    public boolean isWarn() {
        return this.warn;
    }
    
    public void setFail() {
        this.fail = true;
    }
    
    public boolean isFail() {
        return this.fail;
    }
    
    public String getConflictMessage() {
        return conflictMessage;
    }

    public void setConflictMessage(String conflictMessage) {
        this.conflictMessage = conflictMessage;
    }
    
    public void addDependencyToSkip(DependencyConfig depConfig) {
        skipList.add(depConfig);
    }

    public DependencyConfig[] getDependenciesToSkip() {
        return skipList.toArray(new DependencyConfig[skipList.size()]);
    }
    
    public void addDependencyToTransfer(DependencyConfig depConfig) {
        transferList.add(depConfig);
    }

    public DependencyConfig[] getDependenciesToTransfer() {
        return transferList.toArray(new DependencyConfig[transferList.size()]);
    }
}
