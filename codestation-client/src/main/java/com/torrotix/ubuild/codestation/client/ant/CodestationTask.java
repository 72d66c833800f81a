/*
 * Base for Ant tasks that talk to the Codestation server: Ant calls the setters from task
 * attributes, and a subclass then calls configureBaseClient to fill in defaults and build a
 * CodestationClient. Basedir falls back to the project's base directory and the server address to
 * the WEB_URL environment variable. Credentials come from the auth token when one is set, else
 * from username and password. getBasedir relies on basedir having been set by setBasedir or
 * configureBaseClient, since new File(null) throws NullPointerException.
 */
package com.torrotix.ubuild.codestation.client.ant;

import com.torrotix.ubuild.codestation.client.AuthenticationCredentials;
import com.torrotix.ubuild.codestation.client.BuildLife;
import com.torrotix.ubuild.codestation.client.CodestationClient;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public abstract class CodestationTask extends Task {

    private String basedir;
    private String serverAddress;
    private String username;
    private String password;
    private String authToken;
    /**
     * Left null when neither a token nor a username was given, and then passed to the client as
     * null.
     */
    private AuthenticationCredentials credentials;
    
    public CodestationClient configureBaseClient() throws BuildException {
        // Only fills basedir when no basedir attribute was set; the project's base directory is
        // made canonical like the one setBasedir stores.
        if (basedir == null) {
            try {
                basedir = getProject().getBaseDir().getCanonicalPath();
            }
            catch (IOException e) {
                throw new BuildException(e);
            }
        }
        if (basedir == null) {
            throw new BuildException("Required field basedir left blank");
        }
        
        if (serverAddress == null) {
        	serverAddress = System.getenv("WEB_URL");
        }
        
        // A token takes priority, so username and password are ignored whenever authToken is set.
        if (authToken != null) {
        	credentials = AuthenticationCredentials.createAuthTokenCredentials(authToken);
        }
        else if (username != null) {
        	// The password may still be null here if only a username was given.
        	credentials = AuthenticationCredentials.createUsernamePasswordCredentials(username, password);
        }
        CodestationClient client = new CodestationClient(serverAddress, credentials);
        log(client.toString(), Project.MSG_VERBOSE);
        return client;
    }
    
    public void setServer(String toSet) {
        serverAddress = toSet;
    }
    
    public void setUserName(String toSet) {
        username = toSet;
    }
    
    public void setPassword(String toSet) {
        password = toSet;
    }
    
    public void setAuthToken(String toSet) {
    	// Empty values and unresolved ${...} references, which Ant passes through literally when a
    	// property is undefined, are ignored, so authToken stays null and the username path is
    	// used.
    	if (toSet != null && toSet.length() > 0 && !toSet.startsWith("${")) {
    		this.authToken = toSet;
    	}
    }
    
    public void setBasedir(File toSet) throws IOException {
        basedir = toSet.getCanonicalPath();
    }

    /**
     * @return the directory files are taken from and delivered to, set by configureBaseClient
     */
    protected File getBasedir() {
        return new File(basedir);
    }

    /**
     * @return the build life with this id
     * @throws BuildException when the server has none
     */
    protected BuildLife findBuildLife(CodestationClient client, String buildLifeId) throws Exception {
        // The lookup returns null for an unknown id, which is turned into a BuildException so the
        // Ant build fails with a readable message.
        BuildLife buildLife = client.getBuildLifeLookup().findBuildLife(buildLifeId);
        if (buildLife == null) {
            throw new BuildException("Build life " + buildLifeId + " was not found.");
        }
        return buildLife;
    }

    protected void printVersionInfo() {
        // getImplementationVersion reads the jar manifest and gives null when the classes are not
        // loaded from a jar that declares a version.
        log("Using CodeStation client version " + CodestationTask.class.getPackage().getImplementationVersion());
    }
}
