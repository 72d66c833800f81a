/*
 * Fetches the dependency list for a build life or a build process from a REST server over HTTP GET
 * and unmarshals it with JAXB. Both lookup methods share the final url, credentials and HttpClient
 * fields. Each one builds a URL under the base url, attaches a token header and/or basic-auth
 * credentials, runs the request, and maps the status code to a result: parsed Dependencies on 200,
 * null on 204 or 404, and an exception otherwise. The connection is released on every path,
 * including when an exception is thrown.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.codestation.xml.Dependencies;
import com.torrotix.ubuild.codestation.xml.Project;

import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Issue lookup requests
 */
public class DependenciesLookup {
    /**
     * Used only to log the no-dependencies case at info level.
     */
    private static final Logger log = Logger.getLogger(DependenciesLookup.class);

    private final String url;
    private final AuthenticationCredentials credentials;
    /**
     * Shared by both lookups. Credentials set on its HttpState stay there and also apply to later
     * requests made through the same client.
     */
    private final HttpClient httpClient;

    /**
     * Create the lookup for use
     * @param url to query
     * @param credentials to authenticate with
     * @param httpClient the HttpClient
     */
    DependenciesLookup(String url, AuthenticationCredentials credentials,
            HttpClient httpClient) {
        this.url = url;
        this.credentials = credentials;
        this.httpClient = httpClient;
    }

    /**
     * Find the Dependencies information for a buildLife
     * @param buildLife to look up
     * @return the Dependencies object, or null if not found
     * @throws Exception if something goes wrong
     */
    Dependencies findDependencies(BuildLife buildLife) throws Exception {
        // Appends one segment per path call. For example, base "/rest" and id "12" give
        // "/rest/build-lives/12/dependencies-xml".
        String findUrl = 
            UriBuilder.fromPath(url)
                .path("build-lives")
                .path(buildLife.getId())
                .path("dependencies-xml")
                .build().toString();

        // Stays null unless the server answers 200, so callers must handle a null return for 204
        // and 404.
        Dependencies dependencies = null;

        GetMethod method = new GetMethod(findUrl);
        try {
            // With redirects off, a 3xx response reaches the default branch and throws instead of
            // being followed.
            method.setFollowRedirects(false);
            // Null credentials send the request with no authentication at all. A token and a
            // username/password pair may both be applied.
            if (credentials != null) {
                String authToken = credentials.getAuthToken();
                if (!StringUtil.isEmpty(authToken)) {
                    method.addRequestHeader("Authorization-Token", authToken);
                }
    
                String username = credentials.getUsername();
                String password = credentials.getPassword();
                // Both values must be non-empty. A username without a password adds no basic-auth
                // credentials.
                if (!StringUtil.isEmpty(username) 
                        && !StringUtil.isEmpty(password)) {
                    HttpState httpState = httpClient.getState();
                    // AuthScope.ANY offers these credentials to whatever host or realm challenges
                    // the request.
                    httpState.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(username, password));
                }
            }
            
            // Returns the HTTP status code. I/O failures propagate as exceptions after the finally
            // block releases the connection.
            int code = httpClient.executeMethod(method);
            switch (code) {
                case 200: // Success
                    JAXBContext context = 
                        JAXBContext.newInstance(Project.class.getPackage().getName());
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    // Parse without DTDs or external entities
                    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                    xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                    XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(method.getResponseBodyAsStream());
                    Project project = (Project) unmarshaller.unmarshal(reader);
                    dependencies = project.getDependencies();
                    break;
                // 204 deliberately falls through to the 404 handling, so an empty reply and a
                // missing resource both yield null.
                case 204:
                case 404: // Not Found
                    log.info("No dependencies found for build life "+buildLife.getId());
                    break;
                case 500: // Error
                    // The response body is read into the message so the server's error text
                    // reaches the caller.
                    throw new Exception("Server error looking up build life dependencies: " 
                            + method.getResponseBodyAsString());
                default:
                    // Covers every other code, such as 3xx or 401.
                    throw new Exception("Unexpected response from server: " + code);
            }
        } finally {
            // Runs on success, on the null cases and on every throw, so no connection is left held
            // by the client.
            method.releaseConnection();
        }

        return dependencies;
    }

    /**
     * Find the dependencies information from a build process.
     * 
     * @param process the process 
     * @return the Dependencies object, or null if not found
     * @throws Exception for server or parsing errors
     */
    Dependencies findDependencies(BuildProcess process) throws Exception {
        // Uses camelCase segments, unlike the hyphenated build-life path. For example, project
        // "p1" and process "7" give "/rest/projects/p1/buildProcesses/7/dependenciesXml".
        String findUrl = 
            UriBuilder.fromPath(url)
                .path("projects")
                .path(process.getProjectId())
                .path("buildProcesses")
                .path(process.getProcessId())
                .path("dependenciesXml")
                .build().toString();

        Dependencies dependencies = null;

        // From here the steps match the build-life lookup. Only the log and error messages differ.
        GetMethod method = new GetMethod(findUrl);
        try {
            method.setFollowRedirects(false);
            if (credentials != null) {
                String authToken = credentials.getAuthToken();
                if (!StringUtil.isEmpty(authToken)) {
                    method.addRequestHeader("Authorization-Token", authToken);
                }
    
                String username = credentials.getUsername();
                String password = credentials.getPassword();
                if (!StringUtil.isEmpty(username) 
                        && !StringUtil.isEmpty(password)) {
                    HttpState httpState = httpClient.getState();
                    httpState.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(username, password));
                }
            }
            
            int code = httpClient.executeMethod(method);
            switch (code) {
                case 200: // Success
                    JAXBContext context = 
                        JAXBContext.newInstance(Project.class.getPackage().getName());
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    // Parse without DTDs or external entities
                    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                    xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                    XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(method.getResponseBodyAsStream());
                    Project project = (Project) unmarshaller.unmarshal(reader);
                    dependencies = project.getDependencies();
                    break;
                case 204:
                case 404: // Not Found
                    // Logs only the process id, not the project id used in the URL.
                    log.info("No dependencies found for build process "+process.getProcessId());
                    break;
                case 500: // Error
                    throw new Exception("Server error looking up build process dependencies: " 
                            + method.getResponseBodyAsString());
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        } finally {
            method.releaseConnection();
        }

        return dependencies;
    }

}
