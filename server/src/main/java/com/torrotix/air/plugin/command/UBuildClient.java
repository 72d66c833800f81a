/*
 * Wraps a Codestation client bound to one uBuild server, project, workflow and status. It can find
 * the id of the latest matching build life, list the artifact set names a build life delivers, and
 * download those sets into a local directory. Downloads for the same build life id reuse one
 * directory recorded in tempDirs. Passing no set names to downloadFiles makes it download every
 * set the build life delivers.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.codestation.client.ArtifactDeliverPattern;
import com.torrotix.ubuild.codestation.client.AuthenticationCredentials;
import com.torrotix.ubuild.codestation.client.BuildLife;
import com.torrotix.ubuild.codestation.client.BuildLifeLookup;
import com.torrotix.ubuild.codestation.client.BuildProcess;
import com.torrotix.ubuild.codestation.client.CodestationClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class UBuildClient {
    private static final Logger log =
        Logger.getLogger(UBuildClient.class);

    /**
     * Project, workflow and status pick the build life that getLatestVersion returns, and they
     * also appear in the error messages.
     */
    final String uBuildUrl, user, password, project, workflow, status;

    CodestationClient codestationClient;
    AuthenticationCredentials creds;
    private Map<String, File> tempDirs = new HashMap<String, File>();
    
    
    public UBuildClient(
            String uBuildUrl,
            String user,
            String password,
            String project,
            String workflow,
            String status) {
        
        // Only one trailing slash is removed, so "host/ubuild/" becomes "host/ubuild".
        if (uBuildUrl.endsWith("/")) {
            uBuildUrl = uBuildUrl.substring(0, uBuildUrl.length() - 1);
        }
        this.uBuildUrl = uBuildUrl;
        this.user = user;
        this.password = password;
        this.project = project;
        this.workflow = workflow;
        this.status = status;
        
        creds = AuthenticationCredentials.createUsernamePasswordCredentials(user, password);
        codestationClient = new CodestationClient(uBuildUrl, creds);
    }
    
    
    public String getLatestVersion() throws IOException {
        String result = null;
        
        BuildLifeLookup lookup = codestationClient.getBuildLifeLookup();
        try {
            BuildLife bl = lookup.findLatestBuildLife(
                    project, workflow, null, status, null);

            if (bl != null) {
                result = bl.getId();
            }
        } catch (Exception e) {
            log.error("Could not get build life for uBuild Project " + project + " and workflow " +
                    workflow + "!", e);
            result = null;
        }
        return result;
    }
    
    public List<String> getArtifactSetNamesForBuildLifeId(String blId) {
    	// Several deliver patterns can name the same set, and the set keeps each name only once.
    	// The order of the returned list is unspecified.
    	Set<String> artSetNameSet = new HashSet<String>();
    	List<String> result = new ArrayList<String>();
    	BuildLife bl;
		try {
			bl = codestationClient.getBuildLifeLookup().findBuildLife(blId);
			
	    	BuildProcess bc = bl.lookupBuildProcess();
			ArtifactDeliverPattern[] patterns = bc.getArtifactDeliverPatterns();
			
	    	for (ArtifactDeliverPattern pattern : patterns) {
	    		String setName = pattern.getArtifactSet();
	    		
	    		artSetNameSet.add(setName);
	    	}
		}
		catch (Exception e) {
			log.error("Could not get artifact sets for uBuild build life " + blId + " (Project: " +
					project + ", Workflow: " + workflow + ")!", e);
		}

		result.addAll(artSetNameSet);
    	return result;
    }
    
    public File downloadFiles(String version, List<String> artifactSets)
    throws Exception {
        File tempDir = getTempDir(version);
        
        // A null or empty list means every artifact set of the build life.
        if (artifactSets == null || artifactSets.size() == 0) {
        	artifactSets = getArtifactSetNamesForBuildLifeId(version);
        }
        
        for (String setName : artifactSets) {
            File artifactSetDir = new File(tempDir, setName);
            if (!artifactSetDir.exists()) {
                artifactSetDir.mkdirs();
            }
            
            try {
            	// The build life is looked up again for each set.
            	BuildLife bl = codestationClient.getBuildLifeLookup()
            			.findBuildLife(version);

                codestationClient.downloadArtifacts(bl, setName,
                		new File[] { artifactSetDir });
                
            } catch (Exception e) {
                // The first set that fails stops the loop, and sets already downloaded stay in the
                // directory.
                throw new RuntimeException("Could not resolve artifact set, '" +
                		setName + "' (Project: " + project + ", Workflow: "
                		+ workflow + ", Buildlife: " + version + ")", e);
            }
        }
        
        return tempDir;
    }


    private File getTempDir(String version) throws IOException {
        File result = tempDirs.get(version);
        
        if (result == null) {
            // The directory name is a random UUID relative to the process's working directory,
            // created only on the first call for each version.
            result = new File(UUID.randomUUID().toString());
            IO.mkdirs(result);
            tempDirs.put(version, result);
        }
        
        return result;
    }
    
    protected void closeClient() {
        // nothing to release
    }
}
