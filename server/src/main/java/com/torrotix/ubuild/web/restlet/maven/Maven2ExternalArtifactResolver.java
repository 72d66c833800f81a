/*
 * Serves Maven artifact requests from the configured remote Maven repositories. It downloads the
 * requested file over HTTP and, for non-digest files in repositories set to verify hashes, checks
 * it against any .sha1 and .md5 digests found beside it. For versioned requests, it copies the
 * file and those digests into a Codestation build life before returning it as a self-deleting file
 * representation. Per repository, the flow is: build the URL, download, verify, find or create the
 * Codestation project and build life, then store the files. The remote maven-metadata.xml
 * lastUpdated value decides whether a stored build life is stale and must be replaced. Each new
 * persistent object is committed through the current UnitOfWork and then detached from it.
 */
package com.torrotix.ubuild.web.restlet.maven;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.integration.origami.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.codestation.CodestationFileAccess;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.maven.repository.MavenRepository;
import com.torrotix.ubuild.domain.maven.repository.MavenRepositoryFactory;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.proxy.Proxy;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.restlet.data.MediaType;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Apart from the lookup helper supplied at construction, it holds no state between calls, and each
 * download goes to its own temporary file.
 */
public class Maven2ExternalArtifactResolver
implements Maven2ArtifactResolver, Maven2Constants {
    protected static Logger log = Logger.getLogger(Maven2ExternalArtifactResolver.class);
    
    /**
     * Used both to turn the dots of a group id into path segments and to join the repository URL
     * with the artifact path.
     */
    private static final String REPO_PATH_SEPARATOR = "/";
    /**
     * Digest suffixes fetched next to an artifact; checkHashFiles also uses them so that a request
     * for a digest file is not itself verified.
     */
    private static final String ARTIFACT_FILE_HASH_EXT = ".sha1";
    /**
     * Algorithm name handed to DigestUtil together with the .sha1 file; the .md5 pairing passes
     * its algorithm as a literal.
     */
    private static final String ARTIFACT_FILE_HASH_ALGORITHM = "sha1";
    private static final String ARTIFACT_FILE_HASH2_EXT = ".md5";
    /**
     * Only used to exclude signature requests from hash checking; signatures are never downloaded
     * or checked here.
     */
    private static final String ARTIFACT_FILE_SIG_EXT = ".asc";
    
    /**
     * Finds existing Codestation projects, build lives and the Maven artifact set that downloaded
     * files are stored into.
     */
    protected Maven2LookupHelper lookupHelper;
    
    /**
     * Pairs a digest file name with its algorithm and, once downloaded, the local temporary file;
     * equals and hashCode are not overridden, so the set holding these compares by identity.
     */
    private static class HashFile {
        String fileName;
        /**
         * Stays null until a download succeeds; only instances whose download produced a file are
         * added to the set that the cleanup deletes.
         */
        File content;
        String algorithm;
        
        public HashFile(String fileName, String algorithm) {
            this.fileName = fileName;
            this.algorithm = algorithm;
        }
    }
    
    public Maven2ExternalArtifactResolver(Maven2LookupHelper lookupHelper) {
        this.lookupHelper = lookupHelper;
    }
    
    /**
     * Tries every repository returned by restoreAll, in that order, and returns the first non-null
     * result. A verification failure in one repository does not end the search; only the first
     * such exception is kept, and it is rethrown only if no repository yields the artifact. Other
     * exceptions propagate at once. Example: repository A fails verification, B answers 404, C has
     * the file, so C's representation is returned; if C also answered 404, A's exception would be
     * thrown. Null means no repository had the file.
     */
    @Override
    public Representation getArtifact(Maven2RequestAttributes attribs)
    throws Maven2NotFoundException, Exception {
        
        MavenArtifactVerificationException verificationException = null;
        MavenRepository[] mavenRepositoryArray = MavenRepositoryFactory.getInstance().restoreAll();
        for (MavenRepository repo : mavenRepositoryArray) {
            try {
                // A null result means the file was not found there or the download failed, so the
                // next repository is tried.
                Representation result = getArtifact(repo, attribs);
                if (result == null) {
                    continue;
                }
                
                return result;
            }
            catch (MavenArtifactVerificationException e) {
                // store the first exception and continue
                if (verificationException == null) {
                    verificationException = e;
                }
            }
        }
        
        if (verificationException != null) {
            throw verificationException;
        }
        
        return null;
    }
    
    protected Representation getArtifact(MavenRepository repo, Maven2RequestAttributes attribs)
    throws MavenArtifactVerificationException, Exception {
        
        String artifactFileName = attribs.getFilename();
        String urlToArtifact = getMavenRepoPathToArtifact(repo, attribs);
        
        log.debug("Downloading remote artifact: " + urlToArtifact);
        
        // Null for any non-200 answer or an I/O error, which makes this method return null and the
        // caller move on.
        File artifactFile = downloadArtifactFromRemoteRepository(urlToArtifact, repo);
        FileRepresentation representation;
        if (artifactFile != null) {
            // Holds only digest files that were actually downloaded, so the finally block below
            // can delete exactly those.
            Set<HashFile> hashFiles = new HashSet<HashFile>();
            try {
                // Digest and signature requests skip verification, as do repositories with hash
                // checking turned off; those go straight to storing.
                if (checkHashFiles(artifactFileName) && repo.isVerifyHashes()) {
                    // Both digests are tried, and each one found must match. Only the case where
                    // neither exists fails the repository.
                    List<HashFile> possibleHashFiles = Arrays.asList(
                        new HashFile(artifactFileName + ARTIFACT_FILE_HASH_EXT, ARTIFACT_FILE_HASH_ALGORITHM),
                        new HashFile(artifactFileName + ARTIFACT_FILE_HASH2_EXT, "md5")
                    );
   
                    for (HashFile possibleHashFile : possibleHashFiles) {
                        String hashFileName = possibleHashFile.fileName;
                        String hashAlg = possibleHashFile.algorithm;
                        
                        String fileUrl = getMavenRepoPathToArtifact(repo, attribs, hashFileName);
                        File hashFile = null;
                        try {
                            log.debug("Downloading remote artifact digest: " + fileUrl);
                            hashFile = downloadArtifactFromRemoteRepository(fileUrl, repo);
                            possibleHashFile.content = hashFile;
                        }
                        catch (IOException e) {
                            throw new MavenArtifactVerificationException(
                                TranslateMessage.translate("MavenHashDownloadError", fileUrl), e);
                        }

                        // A single missing digest is tolerated; only the empty-set check below
                        // turns a total absence into a failure.
                        if (hashFile != null) {
                            log.debug("Hashfile stored at: " + hashFile.getAbsolutePath());
                            
                            hashFiles.add(possibleHashFile);
                            // A mismatch throws here; the catch below deletes the artifact, so the
                            // outer loop can try the next repository.
                            verifyArtifactFromRemoteRepository(hashFile, repo.getProxy(), artifactFile, hashAlg);
                        }
                    }
                    
                    // The artifact itself downloaded, but with no digest to check it against, this
                    // repository is rejected.
                    if (hashFiles.isEmpty()) {
                        throw new MavenArtifactVerificationException(
                            TranslateMessage.translate("UnableToDownloadMavenHashError", repo.getUrl()));
                    }
                }
                
                // Only versioned requests are stored in Codestation; versionless paths are
                // returned to the client without being stored.
                if (!StringUtils.isEmpty(attribs.getVersion())) {
                    // proxied Maven projects exist in Codestation under the name Maven - <group id> - <artifact id>.
                    // proxied Maven artifacts will be stored in a Codestation build life with a name matching the Maven version.
                    // since there can be multiple versions of a Maven artifact per repo, there can be multiple projects
                    // representing a proxied Maven artifact group/id combination.
                    CodestationProject[] projects = getOrCreateMavenProxyCodestationProject(attribs);
                    
                    // proxied Maven build lives additionally hold the proxied repository and the timestamp of last update;
                    // a newer remote timestamp causes a new build life to replace the one stored in Codestation.
                    CodestationCompatibleBuildLife buildLife = getOrCreateMavenProxyCodestationBuildLife(repo, projects, attribs);
                    CodestationCompatibleProject project = buildLife.getCodestationProject();
                    
                    
                    // The artifact set comes from the project that actually owns the chosen build
                    // life, which may be any of the candidate projects.
                    CodestationCompatibleArtifactSet mavenArtifactSet = lookupHelper.lookupMavenArtifactSet(project);
                    if (mavenArtifactSet == null) {
                        throw new Exception(TranslateMessage.translate("UnableToLoadMavenArtifactsIntoCodeStationError"));
                    }
    
                    log.debug("Storing Maven artifact in Codestation build life: " + artifactFileName);
                    // The artifact is stored under its requested name, then each downloaded digest
                    // under its own name, all in the same build life.
                    storeArtifact(buildLife, mavenArtifactSet, artifactFileName, artifactFile);
                    
                    for (HashFile hashFile : hashFiles) {
                        File content = hashFile.content;
                        String hashFileName = hashFile.fileName;
                        
                        log.debug("Storing Maven artifact digest in Codestation build life: " + hashFileName);
                        storeArtifact(buildLife, mavenArtifactSet, hashFileName, content);
                    }
                }
            }
            catch (Exception e) {
                // Any failure discards the downloaded artifact so that no temporary file is left
                // behind; the exception still reaches the caller.
                artifactFile.delete();
                throw e;
            }
            finally {
                // Runs on success and on failure; digest files are only stored, never returned, so
                // their temporary copies are always removed here.
                for (HashFile hashFile : hashFiles) {
                    hashFile.content.delete();
                }
            }
            // The downloaded file becomes the response body; auto-deleting removes the temporary
            // file once the representation is released.
            representation = new FileRepresentation(artifactFile, MediaType.ALL);
            // delete the http downloaded file after representation dies
            representation.setAutoDeleting(true);
        }
        else {
            representation = null;
        }

        return representation;
    }
    
    /**
     * Gets the URL to a Maven repository's artifact given its attributes.
     * 
     * @param repo  the Maven repository
     * @param attribs   the Maven artifact attributes
     * @return  a remote Maven repository's artifact URL (ex: http://maven.example/org/example/project123/1.0.0/project123-1.0.0.jar)
     */
    protected String getMavenRepoPathToArtifact(MavenRepository repo, Maven2RequestAttributes attribs) {
        return getMavenRepoPathToArtifact(repo, attribs, attribs.getFilename());
    }
    
    protected String getMavenRepoPathToArtifact(MavenRepository repo, Maven2RequestAttributes attribs, String fileName) {
        String pathToArtifact = attribs.getGroupId().replace(".", REPO_PATH_SEPARATOR)
                + REPO_PATH_SEPARATOR + attribs.getArtifactId();
        if (!StringUtils.isEmpty(attribs.getVersion())) {
            pathToArtifact += REPO_PATH_SEPARATOR + attribs.getVersion();
        }
        pathToArtifact += REPO_PATH_SEPARATOR + fileName;

        String urlToArtifact = repo.getUrl();
        // A slash is added only when missing, so repository URLs with or without a trailing slash
        // give the same result.
        if (!urlToArtifact.endsWith(REPO_PATH_SEPARATOR)) {
            urlToArtifact += REPO_PATH_SEPARATOR;
        }
        urlToArtifact = urlToArtifact + pathToArtifact;
        return urlToArtifact;
    }
    
    /**
     * Gets or creates a Codestation Maven Proxy project.
     * 
     * @param attribs the Maven request attributes
     * @return the Codestation Maven project
     * @throws Exception
     */
    protected CodestationProject[] getOrCreateMavenProxyCodestationProject(Maven2RequestAttributes attribs)
    throws Exception {
        
        // Every existing project for the group and artifact pair is returned. A new project is
        // created only when the lookup yields an empty array, so the caller then receives exactly
        // one project.
        CodestationProject[] projects = lookupHelper.lookupCodestationProject(attribs.getGroupId(), attribs.getArtifactId());
        if (projects.length == 0) {
            log.debug("Proxied Maven project does not exist in Codestation. Creating Codestation project...");

            String name = "Maven - " + attribs.getGroupId() + " - "
                        + attribs.getArtifactId();
            CodestationProject project = new CodestationProject(name);
            // Both ids are passed to the translated message as one '|'-joined argument string.
            project.setDescription(TranslateMessage.translate("RemoteMavenRepositoryProjectDesc",
                                                (attribs.getGroupId() + "|" + attribs.getArtifactId())));
            project.store();

            Property groupIdProperty = new Property("maven.groupId");
            groupIdProperty.setValue(attribs.getGroupId());
            project.addProperty(groupIdProperty);

            Property artifactIdProperty = new Property("maven.artifactId");
            artifactIdProperty.setValue(attribs.getArtifactId());
            project.addProperty(artifactIdProperty);

            // Commits the current unit of work and detaches the project, so later work in this
            // request does not carry it along.
            commitAndSeparate(project);
            
            // Holds only the new project, so the build-life search falls back to projects[0],
            // which is this one.
            projects = new CodestationProject[] { project };

            log.debug("Proxied Maven project created in Codestation: " + project.getName());
        }
        
        return projects;
    }
    
    /**
     * Gets or creates a Codestation Maven Proxy build life.
     * 
     * @param repo  the Maven repository to check for updates to the build life
     * @param projects  the Codestation projects to iterate through in search of a build life matching the the specified attribs
     * @param attribs   the Maven request attributes to search for in the provided Codestation projects
     * @return the Codestation build life.
     * @throws Exception
     */
    protected CodestationBuildLife getOrCreateMavenProxyCodestationBuildLife(MavenRepository repo,
            CodestationProject[] projects, Maven2RequestAttributes attribs) throws Exception {
        // Searches the projects in order and stops at the first one holding a build life stamped
        // with the requested version; project records where it was found and stays null when none
        // match.
        CodestationProject project = null;
        CodestationBuildLife buildLife = null;
        for (CodestationProject csProject : projects) {
            buildLife = (CodestationBuildLife) lookupHelper.lookupBuildLife(csProject, attribs.getVersion());
            if (buildLife != null) {
                project = csProject;
                break;
            }
        }
        
        Date lastUpdatedRemoteDate = null;
        String lastUpdated = null;
        // Matches the 14-digit year-to-second lastUpdated form of Maven metadata, read as GMT so
        // it compares correctly with getCodestationBuildLifeLastUpdatedDate.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        // check metadata for last updated
        Maven2RequestAttributes metadataAttribs = new Maven2RequestAttributes(attribs.getGroupId(), attribs.getArtifactId(),
                attribs.getVersion(), "maven-metadata.xml", null);
        // For a versioned request this is the metadata file inside the version directory,
        // group/artifact/version/maven-metadata.xml.
        String urlToMetadata = getMavenRepoPathToArtifact(repo, metadataAttribs);
        
        // A missing file or failed download leaves both lastUpdated values null, which means an
        // existing build life is never treated as stale.
        File metadataFile = downloadArtifactFromRemoteRepository(urlToMetadata, repo.getProxy(), repo.getUsername(), repo.getPassword());
        if (metadataFile != null) {
            FileInputStream metadataStream = new FileInputStream(metadataFile);
            try {
                // Only versioning/lastUpdated is read, and missing elements leave the values null.
                // A malformed date throws ParseException out of this method.
                Document doc = DOMUtils.loadDocument(metadataStream);
                Element versioning = DOMUtils.getFirstChild(doc.getDocumentElement(), "versioning");
                if (versioning != null) {
                    lastUpdated = DOMUtils.getFirstChildText(versioning, "lastUpdated");
                    if (lastUpdated != null) {
                        lastUpdatedRemoteDate = df.parse(lastUpdated);
                    }
                }
            }
            finally {
                // Runs even when parsing fails, so the stream is closed and the temporary metadata
                // file is always removed.
                metadataStream.close();
                metadataFile.delete();
            }
        }
        
        // With no stored build life, one is created in the first project, stamped with the
        // version, and records the repository URL and, when known, the remote lastUpdated value.
        if (buildLife == null) {
            project = projects[0];
            
            log.debug("Proxied Maven project build life does not exist in Codestation. Creating build life...");
            
            buildLife = new CodestationBuildLife(project, UBuildUserFactory.getSystemUser());
            buildLife.setStamp(attribs.getVersion());

            Property repoProperty = new Property("maven.proxiedRepository");
            repoProperty.setValue(repo.getUrl());
            buildLife.addProperty(repoProperty);
            
            if (lastUpdated != null) {
                Property lastUpdatedProperty = new Property("maven.lastUpdated");
                lastUpdatedProperty.setValue(lastUpdated);
                buildLife.addProperty(lastUpdatedProperty);
            }
            
            buildLife.store();

            commitAndSeparate(buildLife);
            
            log.debug("Proxied Maven build life created in Codestation: " + buildLife.getStamp());
        }
        else {
            // Comes from the stored property, or the start date when the property is absent; it is
            // null only when the property cannot be parsed.
            Date localLastUpdatedDate = getCodestationBuildLifeLastUpdatedDate(buildLife);
            
            // A rebuild happens only when the remote date is known and is either newer than the
            // local date or the local date is unknown. The old build life is restamped first, for
            // example "1.0" becomes "1.0-" followed by its 14-digit local date, which frees the
            // plain version stamp for the replacement.
            if (lastUpdatedRemoteDate != null
                    && ((localLastUpdatedDate == null) || lastUpdatedRemoteDate.after(localLastUpdatedDate))) {
                // change the stamp on the out-of-date buildlife
                buildLife.setStamp(buildLife.getStamp() + "-" + df.format(
                        localLastUpdatedDate != null ? localLastUpdatedDate : buildLife.getStartDate()));
                // The renamed stamp is committed before the replacement is created, so the two
                // build lives never share the bare version stamp.
                commitAndSeparate(buildLife);
                
                log.debug("Proxied Maven project build life is out of date in Codestation. Creating build life...");
                
                // create a new build life, since the current one is out of date
                buildLife = new CodestationBuildLife(project, UBuildUserFactory.getSystemUser());
                buildLife.setStamp(attribs.getVersion());

                Property repoProperty = new Property("maven.proxiedRepository");
                repoProperty.setValue(repo.getUrl());
                buildLife.addProperty(repoProperty);
                
                Property lastUpdatedProperty = new Property("maven.lastUpdated");
                // Non-null here, because a remote date exists only when lastUpdated was read and
                // parsed.
                lastUpdatedProperty.setValue(lastUpdated);
                buildLife.addProperty(lastUpdatedProperty);
                
                buildLife.store();

                commitAndSeparate(buildLife);
                
                log.debug("Proxied Maven build life created in Codestation: " + buildLife.getStamp());
            }
        }
        // The result is either an existing build life that is still current, or a newly created
        // and detached one.
        return buildLife;
    }
    
    /**
     * Downloads a Maven artifact from a remote repository.
     * 
     * @param urlToArtifact the full URL to the Maven artifact to download
     * @param repo the Maven repository where the artifact should reside
     * @return a local temporary file to the downloaded Maven artifact
     * @throws IOException
     */
    protected File downloadArtifactFromRemoteRepository(String urlToArtifact,
            MavenRepository repo) throws IOException {
        // Rejects an empty URL or a null repository before any network access, using translated
        // messages.
        Validate.notEmpty(urlToArtifact, TranslateMessage.translate("XNotEmpty", TranslateMessage.translate("URL")));
        Validate.notNull(repo, TranslateMessage.translate("XNotNull", TranslateMessage.translate("Repo")));
        
        return downloadArtifactFromRemoteRepository(urlToArtifact, repo.getProxy(), repo.getUsername(), repo.getPassword());
    }
    
    /**
     * Downloads a Maven artifact from a remote repository.
     * 
     * @param urlToArtifact the full URL to the Maven artifact to download
     * @param proxy the proxy server to use (optional)
     * @param user the user to authenticate with (optional)
     * @param password the password to authenticate with (optional)
     * @return a local temporary file to the downloaded Maven artifact
     * @throws IOException
     */
    protected File downloadArtifactFromRemoteRepository(String urlToArtifact,
            Proxy proxy, String user, String password) throws IOException {
        // Stays null for every non-200 status and every I/O error, so callers cannot tell "not
        // found" from "failed".
        File artifactFile = null;
        DefaultHttpClient client = null;

        log.debug("Looking for Maven artifact in remote repository at " + urlToArtifact);
        try {
            // Credentials are always handed to the builder, but proxy settings only when a proxy
            // is configured.
            HttpClientBuilder clientBuilder = new HttpClientBuilder();
            clientBuilder.setUsername(user);
            clientBuilder.setPassword(password);
            
            if (proxy != null) {
                clientBuilder.setProxyHost(proxy.getHost());
                clientBuilder.setProxyPort(proxy.getPort());
                clientBuilder.setProxyUsername(proxy.getUsername());
                clientBuilder.setProxyPassword(proxy.getPassword());
            }
            
            client = clientBuilder.buildClient();

            HttpGet get = new HttpGet(urlToArtifact);
           
            HttpResponse response = client.execute(get);
                
            int status = response.getStatusLine().getStatusCode();
            
            // Any status other than 200 is logged as not found and yields null.
            if (status == HttpStatus.SC_OK) {
                log.debug("Maven artifact FOUND in remote repository at " + urlToArtifact);
            
                // The temporary file suffix is taken from the last dot in the URL, for example
                // ".jar" for ".../lib-1.0.jar" or ".sha1" for its digest; ".maven2" is used only
                // when the URL has no dot.
                String tempFileSuffix = ".maven2";
                int extIndex = urlToArtifact.lastIndexOf(".");
                if (extIndex >= 0) {
                    tempFileSuffix = urlToArtifact.substring(extIndex);
                }
            
                // The caller owns this temporary file and is responsible for deleting it.
                artifactFile = File.createTempFile("maven2-", tempFileSuffix);
                FileUtils.writeInputToFile(response.getEntity().getContent(), artifactFile);
            } else {
                log.debug("Maven artifact NOT FOUND in remote repository at " + urlToArtifact);
            }
        }
        catch (IOException e) {
            // I/O errors are logged and swallowed, so the caller sees null just as for a missing
            // file.
            log.error("Error downloading Maven artifact in remote repository at " + urlToArtifact, e);
            artifactFile = null;
        }
        finally {
            if (client != null) {
                // A new client is built for every download, and its connection manager is shut
                // down on every path.
                client.getConnectionManager().shutdown();
            }
        }
        
        return artifactFile;
    }
    
    /**
     * Stores the downloaded Maven artifact in Codestation.
     * @throws IOException 
     */
    protected void storeArtifact(CodestationCompatibleBuildLife buildLife,
            CodestationCompatibleArtifactSet set, String filePath, File file)
    throws IOException, Exception {
        CodestationFileAccess codestation = new CodestationFileAccess();
        // Each stored file gets a fresh acquirer with a random UUID, so no acquirer identity is
        // shared between files or calls.
        CodestationClientAcquirer acquirer = new CodestationClientAcquirer(UUID.randomUUID());
        
        codestation.addFile(acquirer, buildLife, set.getName(), filePath, file);
    }
    
    /**
     * Commits the whole current unit of work, not only the given object, and detaches the object
     * in finally, so it is separated even when the commit throws; the PersistenceException still
     * propagates.
     */
    protected void commitAndSeparate(AbstractPersistent persistent)
    throws PersistenceException {
        try {
            UnitOfWork.getCurrent().commit();
        }
        finally {
            persistent.separateFromCurrentUnitOfWork();
        }
    }
    
    /**
     * Reads the property written when build lives are created. A parse failure returns null, which
     * makes the caller treat the build life as stale whenever a remote date is known; an absent
     * property falls back to the start date.
     */
    protected Date getCodestationBuildLifeLastUpdatedDate(CodestationBuildLife buildLife) {
        Date lastUpdated = null;
        
        if (buildLife.getProperty("maven.lastUpdated") != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            // stored value comes from the remote metadata, which is in GMT
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                lastUpdated = df.parse(buildLife.getProperty("maven.lastUpdated").getValue());
            } catch (ParseException e) {
                log.warn("Error parsing MAVEN_LAST_UPDATED_PROPERTY to a date. Returning null.");
                lastUpdated = null;
            }
        } else {
            lastUpdated = buildLife.getStartDate();
        }
        return lastUpdated;
    }
    
    /**
     * Only the first line of the digest file is used, and it is trimmed. If it still contains a
     * space, only the text before the first space is kept, so "abc123  lib.jar" yields "abc123".
     * The kept text is compared exactly, including letter case, with the hex digest computed from
     * the file.
     */
    protected void verifyArtifactFromRemoteRepository(File hashFile, Proxy proxy, File fileToVerify, String hashAlg)
    throws MavenArtifactVerificationException {
        BufferedReader reader = null;
        String storedDigest = null;
        
        try {
            try {
                reader = new BufferedReader(new FileReader(hashFile));
                storedDigest = reader.readLine();
                if (storedDigest != null) {
                    storedDigest = storedDigest.trim();
                    
                    if (storedDigest.indexOf(" ") > 0) {
                        String[] strings = storedDigest.split(" ");
                        storedDigest = strings[0];
                    }
                }
            }
            finally {
                if (reader != null){
                    reader.close();
                }
            }
        }
        catch (Exception e) {
            // Any failure to open or read the digest file, including a missing file, becomes a
            // verification exception.
            throw new MavenArtifactVerificationException(
                TranslateMessage.translate("MavenReadDigestError", e.getMessage()), e);
        }

        // Only a file with no line at all skips verification; a blank first line becomes an empty
        // digest that cannot match.
        if (storedDigest != null) {
            try {
                String computedDigest = DigestUtil.getHexDigest(fileToVerify, hashAlg);
                if (!ObjectUtils.equals(storedDigest, computedDigest)) {
                    throw new MavenArtifactVerificationException(
                        TranslateMessage.translate("MavenArtifactVerificationFailedError", 
                            fileToVerify.getName() + "|" + storedDigest + "|" + computedDigest));
                }
                else {
                    log.debug("Artifact file verification of " + fileToVerify.getName()
                            + " succeeded. Digest: " + storedDigest);
                }
                
            }
            catch (NoSuchAlgorithmException e) {
                // An algorithm name the digest library does not recognise fails verification
                // rather than being skipped.
                throw new MavenArtifactVerificationException(
                    TranslateMessage.translate("MavenUnsupportedVerificationAlgorithmError", hashAlg));
            }
            catch (IOException e) {
               throw new MavenArtifactVerificationException(
                   TranslateMessage.translate("MavenRemoteArtifactVerificationError", e.getMessage()), e);
            }
        }
        else {
            log.debug("Stored Hash Digest is null, skipping verification...");
        }
    }
    
    /**
     * Returns false for names ending in .sha1, .md5 or .asc in any letter case: "lib-1.0.jar.SHA1"
     * gives false, "lib-1.0.jar" gives true.
     */
    protected boolean checkHashFiles(String fileName) {
        return (!StringUtils.endsWithIgnoreCase(fileName, ARTIFACT_FILE_HASH_EXT)
            && !StringUtils.endsWithIgnoreCase(fileName, ARTIFACT_FILE_HASH2_EXT)
            && !StringUtils.endsWithIgnoreCase(fileName, ARTIFACT_FILE_SIG_EXT));
    }
    
    /**
     * When a context build life is given, buildLife is recorded as its dependency and the unit of
     * work is committed. Nothing happens for a null context, or when buildLife is itself a
     * BuildLife with the same profile as the context.
     */
    protected void pomRequested(BuildLife context, CodestationCompatibleBuildLife buildLife) {
        if (context != null) {
            if (buildLife instanceof BuildLife) {
                BuildLife ahBuildLife = (BuildLife) buildLife;
                if (context.getProfile().equals(ahBuildLife.getProfile())) {
                    return;
                }
            }
            log.debug("Adding dependency of " + buildLife.getCodestationProject().getName()
                    + " (" + buildLife.getId() + ").");
            context.addDependencyBuildLife(buildLife);
            try {
                UnitOfWork.getCurrent().commit();
            }
            catch (PersistenceException e) {
                // A commit failure is rethrown unchecked, since this method declares no checked
                // exceptions.
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }
    }
}
