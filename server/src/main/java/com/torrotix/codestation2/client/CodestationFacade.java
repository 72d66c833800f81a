/*
 * Builds a client facade from builder settings and offers two ways to clear the local artifact
 * cache. The builder enforces only a cache directory, while the server and auth token are checked
 * only when an operation needs the server. The parameterless clean deletes every entry under the
 * cache root. The project clean asks the server for the workflow's artifact sets, closes its HTTP
 * client, then deletes each set that is cached, one set at a time.
 */
package com.torrotix.codestation2.client;

import com.torrotix.codestation2.client.cache.CachedArtifactSet;
import com.torrotix.codestation2.client.cache.CodestationCache;
import com.torrotix.codestation2.client.exception.NoCredentialsException;
import com.torrotix.codestation2.client.http.BasicRequestFactory;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.client.util.WrappingLogger;
import com.torrotix.codestation2.common.ArtifactSetDescriptor;
import com.torrotix.codestation2.common.BuildSpecifier;
import com.torrotix.codestation2.common.Originator;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The client operations of the Ant tasks over a server and the local artifact cache.
 */
public class CodestationFacade {

    /**
     * Collects the settings of a facade.
     */
    public static class Builder {
        private URI server;
        private String authToken;
        private File cacheDir;
        private Logger logger;
        /**
         * Defaults to 2 unless set, and is passed on to each client the facade creates.
         */
        private int protocolVersion = 2;

        public Builder server(URI server) {
            this.server = server;
            return this;
        }

        public Builder authToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public Builder cacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder protocolVersion(int protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        public CodestationFacade build() {
            // Only the cache directory is required, because the constructor builds the cache from
            // it at once.
            if (cacheDir == null) {
                throw new IllegalStateException("No cache directory set");
            }
            return new CodestationFacade(this);
        }
    }

    /**
     * @return e.g. "2 min 5.250 s" or "0.120 s".
     */
    public static String formatDuration(long millis) {
        // Example: 125250 ms gives 2 minutes and a remainder of 5250, formatted as "5.250 s", so
        // the result is "2 min 5.250 s". For 120 ms the minutes are 0, so only "0.120 s" is
        // returned.
        long minutes = millis / 60000;
        String seconds = String.format("%d.%03d s", (millis % 60000) / 1000, millis % 1000);
        return minutes > 0 ? minutes + " min " + seconds : seconds;
    }

    /**
     * The builder itself is kept. The server, token and protocol version are read from it on each
     * call, so changing the builder after build() changes later calls.
     */
    private final Builder settings;
    private final CodestationCache cache;
    private final Logger logger;

    private CodestationFacade(Builder settings) {
        this.settings = settings;
        this.cache = new CodestationCache(settings.cacheDir);
        this.logger = new WrappingLogger(settings.logger);
    }

    /**
     * Removes every cached artifact set.
     */
    public void cleanLocalRepo() throws IOException {
        logger.info("Cleaning local repository " + cache.getRoot());
        // Each entry directly under the root is deleted, but the root itself stays.
        for (File projectDir : IO.listFiles(cache.getRoot())) {
            IO.delete(projectDir);
        }
    }

    /**
     * Removes the cached artifact sets that a project's workflow depends on, as the server lists
     * them.
     */
    public void cleanLocalRepo(String project, String workflow) throws IOException, InterruptedException {
        // Checked before any HTTP client is created, so a missing credential fails without a
        // connection attempt.
        if (settings.server == null || settings.authToken == null) {
            throw new NoCredentialsException("A server and an auth token are needed to look up " + project);
        }
        CloseableHttpClient httpClient = HttpClients.createSystem();
        ProjectInfo projectInfo;
        try {
            CodestationClient client = new CodestationClient(settings.server,
                    new BasicRequestFactory(httpClient), settings.authToken, logger, settings.protocolVersion);
            projectInfo = client.lookupProject(new Originator(project, workflow),
                    new BuildSpecifier(null, null, null));
        }
        finally {
            // Runs even when the lookup throws, in which case nothing is deleted from the cache.
            httpClient.close();
        }
        for (ArtifactSetDescriptor descriptor : projectInfo.getArtifactSets()) {
            CachedArtifactSet artifactSet = cache.getArtifactSet(descriptor);
            // The isCached check and the delete both happen after openForWrite, and close runs in
            // finally, even if the delete throws.
            artifactSet.openForWrite();
            try {
                if (artifactSet.isCached()) {
                    logger.info("Removing " + artifactSet.getArtifactSetDirectory());
                    artifactSet.delete();
                }
            }
            finally {
                artifactSet.close();
            }
        }
    }
}
