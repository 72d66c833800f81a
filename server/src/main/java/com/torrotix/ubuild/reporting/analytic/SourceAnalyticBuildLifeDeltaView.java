/*
 * Holds a build life, the build life it is compared against, and a signed findings difference
 * supplied by the caller; it computes nothing itself and, having no setters, keeps the values it
 * was constructed with.
 */
package com.torrotix.ubuild.reporting.analytic;

import com.torrotix.ubuild.domain.buildlife.BuildLife;

public class SourceAnalyticBuildLifeDeltaView {

    private BuildLife buildLife;
    private BuildLife previousBuildLife;
    /**
     * Stored as passed in; getFindingChange returns it unchanged.
     */
    private long findingsChange;

    public SourceAnalyticBuildLifeDeltaView(BuildLife buildLife, BuildLife previousBuildLife, long findingsChange) {
        this.buildLife = buildLife;
        this.previousBuildLife = previousBuildLife;
        this.findingsChange = findingsChange;
    }

    /**
     * @return the buildLife
     */
    public BuildLife getBuildLife() {
        return buildLife;
    }

    /**
     * @return the previousBuildLife
     */
    public BuildLife getPreviousBuildLife() {
        return previousBuildLife;
    }

    /**
     * @return the findingChange
     */
    public long getFindingChange() {
        return findingsChange;
    }
    
}
