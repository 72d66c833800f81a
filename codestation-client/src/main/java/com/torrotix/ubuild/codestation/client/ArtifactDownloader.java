/*
 * Downloads the latest change-set files of a repository into each given destination in turn,
 * through the shared client, and gathers every returned file into one list. A named artifact set
 * is passed to the client as the path prefix.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.client.Client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class ArtifactDownloader {
    private final Client client;

    ArtifactDownloader(Client client) {
        this.client = client;
    }

    List<File> downloadArtifacts(String repoId, String artifactSet, String[] includes,
            String[] excludes, File... destinations) throws ArtifactDownloadException {
        List<File> artifacts = new ArrayList<File>();

        for (File destination : destinations) {
            try {
                String pathPrefix = null;
                // For example, "lib" becomes the prefix, while "." or an empty set leaves it null.
                if (isDownloadOfSpecificArtifacts(artifactSet)) {
                    pathPrefix = artifactSet;
                }

                artifacts.addAll(client.downloadLatestChangeSetFilesRemovingPrefix(repoId, destination,
                        includes, excludes, pathPrefix));
            }
            catch (Exception e) {
                // Any failure ends the loop, so later destinations are not tried and nothing is
                // returned.
                throw new ArtifactDownloadException("Unable to download artifacts of " + repoId + " to "
                    + destination, e);
            }
        }

        return artifacts;
    }

    private boolean isDownloadOfSpecificArtifacts(String artifactSet) {
        return !StringUtil.isEmpty(artifactSet) && !".".equals(artifactSet);
    }
}
