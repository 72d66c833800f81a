/*
 * Fetches the dependency set of a build life or build process from the Codestation server, either
 * by reading what the server already holds (GET) or by sending a local XML file and getting back
 * the server's result (POST for build lives, PUT for build processes). Each overload builds its
 * URL from client.getUrl(), runs the request through the shared CodestationClient and maps the
 * status code the same way: 200 is unmarshalled with JAXB into a Project whose Dependencies are
 * returned, 204 and 404 give null after an info log, and 500 or any other code throws. The
 * connection is released in a finally block, so the response body has to be consumed inside the
 * try.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.codestation.xml.Dependencies;
import com.torrotix.ubuild.codestation.xml.Project;

import java.io.File;
import java.io.InputStream;

import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.log4j.Logger;

public class DependenciesLookup {
    private static final Logger log = Logger.getLogger(BuildLifeLookup.class);

    /**
     * Supplies the base URL, the GET factory and request execution for every lookup; it is the
     * only state this class keeps.
     */
    private final CodestationClient client;

    /**
     * Package-private, so only code in the client package can create a lookup.
     */
    DependenciesLookup(CodestationClient client) {
        this.client = client;
    }
    
    /**
     * Reads the dependencies the server already holds for a build life; for id 42 the URL is the
     * base URL followed by build-lives/42/dependencies-xml.
     */
    Dependencies findDependencies(BuildLife buildLife) throws Exception {
        String findUrl = UriBuilder.fromPath(client.getUrl())
                                   .path("build-lives")
                                   .path(buildLife.getId())
                                   .path("dependencies-xml")
                                   .build()
                                   .toString();
        // Stays null unless the server answers 200, which lets callers tell an empty result apart
        // from a parsed one.
        Dependencies dependencies = null;
        HttpGet method = client.createHttpGet(findUrl);
        try {
            HttpResponse response = client.executeHttpMethod(method);
            int code = response.getStatusLine().getStatusCode();
            // A response may have no entity, so content can be null here.
            InputStream content = response.getEntity() != null ? response.getEntity().getContent() : null;
            switch (code) {
                case HttpStatus.SC_OK:
                    // The context is built from the package that holds Project, so every class
                    // registered by that package's ObjectFactory is known to the unmarshaller; it
                    // is rebuilt on each call.
                    JAXBContext context = JAXBContext.newInstance(Project.class.getPackage().getName());
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    // The XML root must bind to Project, otherwise the cast throws
                    // ClassCastException.
                    Project project = (Project) unmarshaller.unmarshal(content);
                    dependencies = project.getDependencies();
                    break;
                // A 204 and a 404 both fall through to the same log line, so the method returns
                // null instead of throwing.
                case HttpStatus.SC_NO_CONTENT:
                case HttpStatus.SC_NOT_FOUND:
                    log.info("No dependencies found for build life " + buildLife.getId());
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    // The server's error text is carried in the exception message.
                    throw new Exception("Server error looking up build life dependencies: " + IO.readText(content));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            // Runs after success and after any throw, including JAXB or cast failures, so the
            // connection is released whatever the outcome.
            method.releaseConnection();
        }
        return dependencies;
    }

    /**
     * Posts the local XML file to build-lives/{id}/dependencies and returns the dependencies from
     * the server's reply; the last segment is dependencies here, not dependencies-xml as in the
     * GET variant.
     */
    Dependencies findDependencies(BuildLife buildLife, File dependenciesXml) throws Exception {
        String findUrl = UriBuilder.fromPath(client.getUrl())
                                   .path("build-lives")
                                   .path(buildLife.getId())
                                   .path("dependencies")
                                   .build()
                                   .toString();
        Dependencies dependencies = null;
        HttpPost method = new HttpPost(findUrl);
        try {
            // FileEntity reads the file when the request is executed, so the file must exist and
            // stay readable until the server has been sent the body.
            ContentType contentType= ContentType.create("text/xml");
            method.setEntity(new FileEntity(dependenciesXml, contentType));
            HttpResponse response = client.executeHttpMethod(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity() != null ? response.getEntity().getContent() : null;
            switch (code) {
                case HttpStatus.SC_OK:
                    JAXBContext context = JAXBContext.newInstance(Project.class.getPackage().getName());
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    Project project = (Project) unmarshaller.unmarshal(content);
                    dependencies = project.getDependencies();
                    break;
                case HttpStatus.SC_NO_CONTENT:
                case HttpStatus.SC_NOT_FOUND:
                    log.info("No dependencies found for build life " + buildLife.getId());
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error looking up build life dependencies: " + IO.readText(content));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
        return dependencies;
    }
    
    /**
     * Uses a PUT of the XML file to projects/{projectId}/buildProcesses/{processId}/dependencies.
     * Both ids must be set, because each one becomes a path segment.
     */
    Dependencies findDependencies(BuildProcess process, File dependenciesXml) throws Exception {
        String findUrl = UriBuilder.fromPath(client.getUrl())
                                   .path("projects")
                                   .path(process.getProjectId())
                                   .path("buildProcesses")
                                   .path(process.getProcessId())
                                   .path("dependencies")
                                   .build()
                                   .toString();
        Dependencies dependencies = null;
        HttpPut method = new HttpPut(findUrl);
        try {
            ContentType contentType= ContentType.create("text/xml");
            method.setEntity(new FileEntity(dependenciesXml, contentType));
            HttpResponse response = client.executeHttpMethod(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity() != null ? response.getEntity().getContent() : null;
            switch (code) {
                case HttpStatus.SC_OK:
                    JAXBContext context = JAXBContext.newInstance(Project.class.getPackage().getName());
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    Project project = (Project) unmarshaller.unmarshal(content);
                    dependencies = project.getDependencies();
                    break;
                case HttpStatus.SC_NO_CONTENT:
                case HttpStatus.SC_NOT_FOUND:
                    // The log names only the process id, not the project id that is also part of
                    // the URL.
                    log.info("No dependencies found for build process " + process.getProcessId());
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error looking up build process dependencies: " + IO.readText(content));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
        return dependencies;
    }

    /**
     * GET counterpart of the PUT overload; for project p1 and process 7 the URL ends in
     * projects/p1/buildProcesses/7/dependenciesXml, a camel-case segment unlike the build-life
     * dependencies-xml.
     */
    Dependencies findDependencies(BuildProcess process) throws Exception {
        String findUrl = UriBuilder.fromPath(client.getUrl())
                .path("projects")
                .path(process.getProjectId())
                .path("buildProcesses")
                .path(process.getProcessId())
                .path("dependenciesXml")
                .build()
                .toString();
        Dependencies dependencies = null;
        HttpGet method = client.createHttpGet(findUrl);
        try {
            HttpResponse response = client.executeHttpMethod(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity() != null ? response.getEntity().getContent() : null;
            switch (code) {
                case HttpStatus.SC_OK:
                    JAXBContext context = JAXBContext.newInstance(Project.class.getPackage().getName());
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    Project project = (Project) unmarshaller.unmarshal(content);
                    dependencies = project.getDependencies();
                    break;
                case HttpStatus.SC_NO_CONTENT:
                case HttpStatus.SC_NOT_FOUND:
                    log.info("No dependencies found for build process " + process.getProcessId());
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error looking up build process dependencies: " + IO.readText(content));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
        return dependencies;
    }
}
