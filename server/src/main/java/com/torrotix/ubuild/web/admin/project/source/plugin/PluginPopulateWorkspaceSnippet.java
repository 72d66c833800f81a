package com.torrotix.ubuild.web.admin.project.source.plugin;

import com.torrotix.ubuild.web.admin.project.source.PopulateWorkspaceSnippet;

/**
 * Populate workspace snippet that renders the page variant without release fields.
 */
public class PluginPopulateWorkspaceSnippet extends PopulateWorkspaceSnippet {

    /**
     * Only the JSP differs from the parent; this variant renders the page without release fields.
     */
    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/source/populate-workspace-no-release.jsp";
    }
}
