/*
 * Lets scripts ask by name whether a build life carries a given status.
 */
package com.torrotix.ubuild.scripting;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.runtime.scripting.helpers.StatusLookup;

public class BuildLifeStatus {

    private final BuildLife buildLife;

    public BuildLifeStatus(BuildLife buildLife) {
        this.buildLife = buildLife;
    }

    public boolean has(String statusName) {
        boolean result = false;

        // An unknown status name gives false instead of an error, and the build life is not
        // consulted in that case.
        Status status = StatusLookup.getStatusByName(statusName);
        if (status != null) {
            result = buildLife.hasStatus(status);
        }

        return result;
    }

}
