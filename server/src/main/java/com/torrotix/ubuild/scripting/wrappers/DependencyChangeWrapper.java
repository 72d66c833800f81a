/*
 * Read-only script view of one dependency change; the name and the addition, removal and change
 * flags pass through unchanged, and the previous build life is returned wrapped.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.runtime.scripting.helpers.DependencyHelper;

public class DependencyChangeWrapper {
    private final DependencyHelper.DependencyChange change;
    
    public DependencyChangeWrapper(DependencyHelper.DependencyChange change) {
        this.change = change;
    }

    public String getName() {
        return change.getName();
    }

    public boolean isAddition() {
        return change.isAddition();
    }
    
    public boolean isRemoval() {
        return change.isRemoval();
    }
    
    public boolean isChange() {
        return change.isChange();
    }

    public BuildLifeWrapper getPreviousBuildLife() {
        // The value is cast to BuildLife before wrapping, so any other type fails with
        // ClassCastException.
        return new BuildLifeWrapper((BuildLife) change.getPreviousBuildLife());
    }
}
