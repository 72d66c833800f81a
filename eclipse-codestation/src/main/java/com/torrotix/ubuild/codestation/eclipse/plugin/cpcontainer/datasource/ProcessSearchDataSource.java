/*
 * Searches the build processes of one project. Queries go to that project's buildProcesses path,
 * built from project.getId(), and each returned item is decoded into a Process by a
 * ProcessMarshaller. The project is fixed at construction, so each project needs its own source.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.datasource;

import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json.Marshaller;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json.ProcessMarshaller;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.Process;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.Project;

import java.net.URI;

import org.apache.http.auth.Credentials;

public class ProcessSearchDataSource extends SearchDataSource<Process> {

    private final Project project;

    public ProcessSearchDataSource(URI uri, Credentials credentials, Project project) {
        super(uri, credentials);
        this.project = project;
    }
    
    @Override
    protected Marshaller<Process> getItemMarshaller() {
        return new ProcessMarshaller();
    }

    @Override
    protected String getQueryPath() {
        // For a project id of 42 this gives /rest2/projects/42/buildProcesses, which matches()
        // appends to the base URI.
        return "/rest2/projects/" + project.getId() + "/buildProcesses";
    }

}
