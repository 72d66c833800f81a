/*
 * Builds the issue views for a build life and its dependencies, measured against a previous build
 * life, on the first getIssues call and caches them. Changing either build life through its setter
 * drops the cache, so the next getIssues call rebuilds it.
 */
package com.torrotix.ubuild.web.project;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.runtime.scripting.helpers.IssueBuildLifeView;
import com.torrotix.ubuild.runtime.scripting.helpers.IssueHelper;

public class BuildLifeIssuesViewHelper {
    private BuildLife buildLife;
    private BuildLife previousBuildLife;
    private IssueBuildLifeView[] issues;

    public IssueBuildLifeView[] getIssues() {
        if (this.issues == null) {
            this.issues = IssueHelper.getIssueViewArrayWithDependencies(this.buildLife,
                                                                        this.previousBuildLife);
        }

        return this.issues;
    }

    public void setBuildLife(BuildLife buildLife) {
        // A value equal by ObjectUtil.isEqual keeps the cached issues; only a change clears them,
        // and setPreviousBuildLife follows the same rule.
        if (!ObjectUtil.isEqual(this.buildLife, buildLife)) {
            this.buildLife = buildLife;
            this.issues = null;
        }
    }

    public void setPreviousBuildLife(BuildLife previousBuildLife) {
        if (!ObjectUtil.isEqual(this.previousBuildLife, previousBuildLife)) {
            this.previousBuildLife = previousBuildLife;
            this.issues = null;
        }
    }
}
