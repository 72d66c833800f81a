/*
 * Searches projects by name prefix. It supplies the fixed /rest2/projects path and a
 * ProjectMarshaller for each item, and leaves the request, paging and error handling to
 * SearchDataSource.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.datasource;

import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json.Marshaller;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json.ProjectMarshaller;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.Project;

import java.net.URI;

import org.apache.http.auth.Credentials;

public class ProjectSearchDataSource extends SearchDataSource<Project> {

    public ProjectSearchDataSource(URI uri, Credentials credentials) {
        super(uri, credentials);
    }

    @Override
    protected String getQueryPath() {
        return "/rest2/projects";
    }

    @Override
    protected Marshaller<Project> getItemMarshaller() {
        return new ProjectMarshaller();
    }

}
