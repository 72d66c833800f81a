/*
 * Carries three flags, set once in the constructor and never changed, that say whether projects,
 * workflows and dependencies are shown. Each flag is independent, so any mix, including all false,
 * is allowed.
 */
package com.torrotix.ubuild.web.admin.project.workflow.massdependencytree;

public class TreeFilter {

    private final boolean showProjects;
    private final boolean showWorkflows;
    private final boolean showDependencies;

    public TreeFilter(boolean showProjects, boolean showWorkflows, boolean showDependencies) {
        this.showProjects = showProjects;
        this.showWorkflows = showWorkflows;
        this.showDependencies = showDependencies;
    }

    public boolean isShowingProjects()
    {
        return showProjects;
    }

    public boolean isShowingWorkflows()
    {
        return showWorkflows;
    }

    public boolean isShowingDependencies()
    {
        return showDependencies;
    }

}
