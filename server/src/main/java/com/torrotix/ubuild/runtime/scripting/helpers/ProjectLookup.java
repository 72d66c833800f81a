/*
 * Finds the project for the current script evaluation by trying sources in a fixed order. It takes
 * the LookupContext's own project first, then the project of the current build life's profile.
 * Only when there is no build life at all does it use the current job trace's project. It returns
 * null when none of these supplies a project.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.runtime.scripting.LookupContext;

public final class ProjectLookup {

    /**
     * Gets the current project associated with the evaluation context.
     *
     * @return the current project associated with the evaluation
     *         context; may be null.
     */
    public static Project getCurrent() {
        Project result = null;

        final LookupContext context = LookupContext.getCurrent();

        if (context != null) {
            result = context.getProject();
        }

        // The fallback runs only when the context is absent or carries no project.
        if (result == null) {
            final BuildLife life = BuildLifeLookup.getCurrent();

            if (life != null) {
                final BuildProfile buildProfile = life.getProfile();

                if (buildProfile != null) {
                    result = buildProfile.getProject();
                }
            }
            else {
                // The job trace is consulted only when no build life exists; a build life without
                // a profile, or whose profile has no project, gives null without trying the job
                // trace.
                final JobTrace jobTrace = JobTraceLookup.getCurrent();

                if (jobTrace != null) {
                    result = jobTrace.getProject();
                }
            }
        }

        return result;
    }

    private ProjectLookup() {
    }
}
