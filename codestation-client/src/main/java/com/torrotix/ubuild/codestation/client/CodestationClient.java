package com.torrotix.ubuild.codestation.client;

import com.torrotix.integration.origami.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.codestation.xml.Dependencies;
import com.torrotix.ubuild.codestation.xml.Dependency;
import com.torrotix.ubuild.codestation.xml.DependencyDelivery;
import com.torrotix.vfs.client.Client;
import com.torrotix.vfs.client.cache.Cache;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * A client that acts as an interface between a developer and Codestation.
 * <br>
 * A developer with a piece of code has a set of artifacts that is to be
 * stored.
 * A developer with a build life dependency has a set of artifacts that is
 * desired.
 * A continuous integration system creates and processes versions of
 * artifacts. 
 */
public class CodestationClient { 

    private final String url;
    private final AuthenticationCredentials credentials;
    
    private final Client vfsClient;
    
    private FileListerBuilder.Directories directories = FileListerBuilder.Directories.INCLUDE_ALL;
    private FileListerBuilder.Permissions permissions = FileListerBuilder.Permissions.NONE;
    private FileListerBuilder.Symlinks symlinks = FileListerBuilder.Symlinks.AS_LINK;
    private String hashAlgorithm = "SHA-256";
    private List<String> additionalDigestAlgorithms = new ArrayList<>();

    /**
     * Create a codestation client.
     * 
     * @param url the url of the io service
     * @param credentials the authentication credentials to use with the io service
     */
    public CodestationClient(String url, AuthenticationCredentials credentials) {
       // Every lookup and the vfs client share this base URL, so it is normalized once here.
       this.url = new UrlMaker().makeCodestationBaseUrl(url);
       this.credentials = credentials;
       
       // Configure the HTTP client.
       String proxyHost = System.getProperty("http.proxyHost");
       // The proxy is used only when http.proxyHost is non-empty. http.proxyPort must then hold a
       // number, or Integer.valueOf throws NumberFormatException and construction fails.
       if (!StringUtil.isEmpty(proxyHost)) {
           Integer proxyPort = Integer.valueOf(System.getProperty("http.proxyPort"));
           // The vfs client does both the lookups and the transfers, so the proxy applies to both.
           this.vfsClient = new Client(this.url, proxyHost, proxyPort);
       }
       else {
           this.vfsClient = new Client(this.url);
       }
       
       // With null credentials, requests go out without authentication. If both a token and a
       // username/password are present, both are sent.
       if (credentials != null) {
           if (!StringUtil.isEmpty(credentials.getAuthToken())) {
               vfsClient.setRequestHeader("Authorization-Token", credentials.getAuthToken());
           }
           if (!StringUtil.isEmpty(credentials.getUsername()) && !StringUtil.isEmpty(credentials.getPassword())) {
               vfsClient.setBasicAuthCredentials(credentials.getUsername(), 
                       credentials.getPassword());
           }
       }
    }

    /**
    * Add an additional digest type to be computed for uploaded artifacts.
    * 
    * @param digestAlgorithm the name of the digest algorithm to add
    */
   public void addAdditionalDigestAlgorithm(String digestAlgorithm) {
       // SHA-256 is always computed as the primary hashAlgorithm, so it is filtered out
       // case-insensitively to avoid computing it twice. Other names are not deduplicated, and a
       // null name is added as-is.
       if (!"SHA-256".equalsIgnoreCase(digestAlgorithm)) {
           this.additionalDigestAlgorithms.add(digestAlgorithm);
       }
   }

   /**
    * Get the list of digest types to be computed for uploaded artifacts.
    * 
    * @return a copy of the list of additional digest algorithms
    */
   public List<String> getAdditionalDigestAlgorithms() {
       // A copy is returned so callers cannot change the list this client uploads with.
       return new ArrayList<String>(this.additionalDigestAlgorithms);
   }

    /**
     * @return the base URL of the server's REST interface
     */
    public String getUrl() {
        return url;
    }

    public HttpGet createHttpGet(String getUrl) {
        return new HttpGet(getUrl);
    }

    /**
     * Sends a request with this client's credentials, proxy and certificate handling; the
     * caller releases the connection.
     */
    public HttpResponse executeHttpMethod(HttpUriRequest method) throws IOException {
        return vfsClient.execute(method);
    }

    /**
     * Get a build process lookup.
     * 
     * @return an instance of BuildProcessLookup
     */
    public BuildProcessLookup getBuildProcessLookup() {
        // Each call builds a new lookup that shares this client's URL, credentials and HTTP
        // client.
        return new BuildProcessLookup(this);
    }

    /**
     * Get a build life lookup.
     * 
     * @return an instance of BuildLifeLookup
     */
    public BuildLifeLookup getBuildLifeLookup() {
        return new BuildLifeLookup(this);
    }

    /**
     * Download the dependencies for a build life.
     * 
     * @param buildLife the build life whose dependencies will be downloaded.
     * @param destination a basepath to which all downloads will occur.
     * @return a list of files that were delivered.
     * @throws ArtifactDownloadException if a download error occurs.
     */
    public List<File> downloadDependencies(BuildLife buildLife, File destination)
    throws ArtifactDownloadException {
        // Any lookup failure is rethrown as ArtifactDownloadException. A null result means no
        // dependencies and yields an empty list.
        DependenciesLookup lookup = new DependenciesLookup(this);
        Dependencies dependencies = null;
        try {
            dependencies = lookup.findDependencies(buildLife);
        } catch (Exception e) {
            throw new ArtifactDownloadException("Error downloading the build life's dependencies.", e);
        }
        return downloadDependencies(dependencies, destination);
    }

    /**
     * Download the dependencies a local dependencies XML file gives, resolved for a build life.
     */
    public List<File> downloadDependencies(BuildLife buildLife, File dependenciesXml, File destination)
    throws ArtifactDownloadException {
        DependenciesLookup lookup = new DependenciesLookup(this);
        Dependencies dependencies = null;
        try {
            dependencies = lookup.findDependencies(buildLife, dependenciesXml);
        } catch (Exception e) {
            throw new ArtifactDownloadException("Error determining dependencies from " + dependenciesXml, e);
        }
        return downloadDependencies(dependencies, destination);
    }

    /**
     * Download the dependencies a local dependencies XML file gives, resolved for a process.
     */
    public List<File> downloadDependencies(BuildProcess process, File dependenciesXml, File destination)
    throws ArtifactDownloadException {
        DependenciesLookup lookup = new DependenciesLookup(this);
        Dependencies dependencies = null;
        try {
            dependencies = lookup.findDependencies(process, dependenciesXml);
        } catch (Exception e) {
            throw new ArtifactDownloadException("Error determining dependencies from " + dependenciesXml, e);
        }
        return downloadDependencies(dependencies, destination);
    }

    /**
     * Download all dependencies for a build configuration.
     * 
     * @param config the configuration whose dependencies will be downloaded
     * @param destination the directory into which all files will be downloaded
     * @return a list of the files that were downloaded 
     * @throws ArtifactDownloadException if an error occurs downloading
     */
    public List<File> downloadDependencies(BuildProcess config, File destination)
    throws ArtifactDownloadException {
        DependenciesLookup lookup = new DependenciesLookup(this);
        Dependencies dependencies = null;
        try {
            dependencies = lookup.findDependencies(config);
        } catch (Exception e) {
            throw new ArtifactDownloadException("Error determining dependencies.", e);
        }
        return downloadDependencies(dependencies, destination);
    }

    /**
     * Submit a download request for all files under the given build life in the repository.
     * 
     * @param buildLife the build life's repository to download from
     * @param artifactSet the artifact set to download files from
     * @param baseDirs the directories to deliver to
     */
    public List<File> downloadArtifacts(BuildLife buildLife, String artifactSet, File... baseDirs)
    throws ArtifactDownloadException {
        String repoId = buildLife.getRepositoryId();
        
        ArtifactDownloader downloader = new ArtifactDownloader(vfsClient);
        return downloader.downloadArtifacts(repoId, artifactSet, null, null, baseDirs);
    }
    
    /**
     * Upload the artifacts for all artifact sets.
     * 
     * @param buildLife the build life into which the files will be uploaded
     * @param baseDirectory an optional directory to start searching for files - may be null
     * @throws ArtifactUploadException if a problem occurs when uploading the files
     */
    public void uploadAllArtifacts(BuildLife buildLife, File baseDirectory) 
    throws ArtifactUploadException, ArtifactSetNotFoundException {
        // Load the build config from the build life
        BuildProcess buildConfig;
        try {
            // The build config is fetched again on every call. Any failure is reported as an
            // upload error.
            buildConfig = buildLife.lookupBuildProcess();
        } 
        catch (Exception e) {
            throw new ArtifactUploadException("Error loading the build configuration for the build life.", e);
        }
        
        // Upload files as described by the build config
        for (ArtifactDeliverPattern artifactDeliver : buildConfig.getArtifactDeliverPatterns()) {
            uploadArtifacts(buildLife, artifactDeliver, baseDirectory);
        }
    }
    
    /**
     * Upload the artifacts for one or more artifact sets.
     * 
     * @param buildLife the build life into which the files will be uploaded
     * @param artifactSet an optional artifact set to upload
     * @param baseDirectory an optional directory to start searching for files - may be null
     * @throws ArtifactUploadException if a problem occurs when uploading the files
     */
    public void uploadArtifactSet(BuildLife buildLife, String artifactSet, File baseDirectory) 
    throws ArtifactUploadException, ArtifactSetNotFoundException {
        // Load the build config from the build life
        BuildProcess buildConfig;
        try {
            buildConfig = buildLife.lookupBuildProcess();
        } 
        catch (Exception e) {
            throw new ArtifactUploadException("Error loading the build configuration for the build life.", e);
        }
        
        // Upload files as described by the build config
        boolean artifactSetFound = false;
        for (ArtifactDeliverPattern artifactDeliver : buildConfig.getArtifactDeliverPatterns()) {
            // A null or empty artifactSet matches every pattern, which makes this behave like
            // uploadAllArtifacts. Every pattern with the same set name is uploaded.
            if (StringUtil.isEmpty(artifactSet) || artifactSet.equals(artifactDeliver.getArtifactSet())) {
                artifactSetFound = true;
                uploadArtifacts(buildLife, artifactDeliver, baseDirectory);
            }
        }
        
        // This is thrown only when no pattern matched, which includes a config with no patterns at
        // all.
        if (!artifactSetFound) {
            throw new ArtifactSetNotFoundException("No artifact delivery configuration for artifact set '" 
                    + artifactSet + "' was found.");
        }
    }

    /**
     * Download the buildlifes that are described in the dependencies info.
     * @param dependencies dependency info
     * @param destination the directory into which the buidld life will go. 
     * @return list of downloaded files
     * @throws ArtifactDownloadException for build errors
     */
    private List<File> downloadDependencies(Dependencies dependencies,
            File destination) throws ArtifactDownloadException {
        List<File> downloadedFiles = new ArrayList<File>();
        // The lookup returns null when no dependencies were found
        if (dependencies == null) {
            // The private download path treats null dependencies the same as an empty list.
            return downloadedFiles;
        }
        for (Dependency dependency : dependencies.getDependency()) {
            BuildLife depBuildLife = BuildLife.fromDependency(this, dependency);
            for (DependencyDelivery delivery : dependency.getDelivery()) {
                String artifactSet = delivery.getArtifactSet();
                for (String directory : delivery.getDirectory()) {
                    // With a null destination, new File(null, directory) is just the relative
                    // directory.
                    File downloadDir = new File(destination, directory);
                    try {
                        // Each delivery directory must resolve inside the destination, or inside
                        // the working directory when the destination is null. For example,
                        // destination /work with directory "../etc" resolves to /etc and is
                        // rejected before anything is downloaded.
                        if (!isInsideDirectory(destination != null ? destination : new File(""), downloadDir)) {
                            // This is thrown inside the try so it is wrapped the same way as a
                            // canonicalization failure.
                            throw new IOException("Delivery directory '" + directory
                                    + "' is not inside the destination directory.");
                        }
                    }
                    catch (IOException e) {
                        throw new ArtifactDownloadException("Invalid delivery directory: " + directory, e);
                    }
                    downloadedFiles.addAll(downloadArtifacts(depBuildLife, artifactSet, downloadDir));
                }
            }
        }
        return downloadedFiles;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. Path.startsWith compares whole
     * name elements, so /work2 is not inside /work. A target equal to the base counts as inside.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        Path basePath = base.getCanonicalFile().toPath();
        Path targetPath = target.getCanonicalFile().toPath();
        return targetPath.startsWith(basePath);
    }
    
    private void uploadArtifacts(BuildLife buildLife, ArtifactDeliverPattern artifactDeliver, 
            File baseDirectory) 
    throws ArtifactUploadException {
        String repoId = buildLife.getRepositoryId();
        
        ArtifactUploader uploader = new ArtifactUploader(vfsClient);
        // A null baseDirectory makes the pattern's base directory relative to the working
        // directory.
        File artifactDeliverDirectory = new File(baseDirectory, 
                artifactDeliver.getBaseDirectory());
        // This uses the current directories, permissions and symlinks fields plus a copy of the
        // extra digest list. Setters called later do not affect an upload already started.
        uploader.uploadArtifacts(repoId, artifactDeliver.getArtifactSet(), 
                artifactDeliverDirectory, artifactDeliver.getIncludes(), 
                artifactDeliver.getExcludes(), directories, permissions, symlinks, 
                this.hashAlgorithm, getAdditionalDigestAlgorithms());
    }

	public void setCacheDir(File cacheDir) throws IOException {
		// This replaces any cache previously set on the vfs client.
		vfsClient.setCache(new Cache(cacheDir));
	}

    /**
     * {@link FileListerBuilder.Symlinks} controls the behavior of how symlinks get processed during package.
     *
     * @param symlinks specifies how symlinks will be handled during the package operation
     */
	public void setSymlinks(FileListerBuilder.Symlinks symlinks) {
	    this.symlinks = symlinks;
    }

    /**
     * how the client will deal with directories and empty directories during packaging
     *
     * @param directories specifies how the client will deal with directories during package
     */
    public void setDirectories(FileListerBuilder.Directories directories) {
        this.directories = directories;
    }

    /**
     * whether the client will deal with permissions during packaging
     *
     * @param permissions permissions might be ignored or included in the packaged file
     */
    public void setPermissions(FileListerBuilder.Permissions permissions) {
        this.permissions = permissions;
    }


    /**
     * These settings stay on the client after the call and apply to later uploads made through any
     * overload.
     */
    public void uploadArtifactSet(BuildLife buildLife, String artifactSet,
                                  File baseDirectory, FileListerBuilder.Symlinks symlinks,
                                  FileListerBuilder.Directories directories,
                                  FileListerBuilder.Permissions permissions)
    throws ArtifactUploadException, ArtifactSetNotFoundException {
        setSymlinks(symlinks);
        setDirectories(directories);
        setPermissions(permissions);
        uploadArtifactSet(buildLife, artifactSet, baseDirectory);
    }

    /**
     * Upload the artifacts for all artifact sets.
     *
     * @param buildLife the build life into which the files will be uploaded
     * @param baseDirectory an optional directory to start searching for files - may be null
     * @throws ArtifactUploadException if a problem occurs when uploading the files
     */
    public void uploadAllArtifacts(BuildLife buildLife, File baseDirectory,
                                   FileListerBuilder.Symlinks symlinks, FileListerBuilder.Directories directories,
                                   FileListerBuilder.Permissions permissions) 
    throws ArtifactUploadException, ArtifactSetNotFoundException {
        // As above, the settings persist for later uploads on this client.
        setSymlinks(symlinks);
        setDirectories(directories);
        setPermissions(permissions);
        uploadAllArtifacts(buildLife, baseDirectory);
    }

    public void setExecuteBitsOnly(boolean setExecuteBitsOnly) {
        vfsClient.setSetFileExecuteBitsOnly(setExecuteBitsOnly);
    }

    public void setSetPermissions(boolean setPermissions) {
        vfsClient.setSetPermissions(setPermissions);
    }

    /**
     * Pull the build life and look for the most recently created change set.
     * If the most recent change set exists then scan that change set and return an alphanumerically sorted list of artifactSets.
     *
     * @param buildLifeId the build life
     * @return List of sorted artifactSets found in the most recent changeSet
     * @throws Exception if the lookup fails
     */
    public List<String> getPublishedArtifactSets(String buildLifeId) throws Exception {
        BuildLife buildLife = getBuildLifeLookup().findBuildLife(buildLifeId);

        List<String> setList = new ArrayList<String>();
        String repositoryId = buildLife.getRepositoryId();
        // If no repository is returned, the result is an empty list.
        ClientRepository repository = vfsClient.getRepository(repositoryId);
        if (repository != null) {
            Set<String> artifactSetSet = new HashSet<String>();
            String changeSetId = repository.getLatestChangeSet();
            ClientChangeSet changeSet = vfsClient.getChangeSet(repositoryId, changeSetId);
            if (changeSet != null) {
                for (ClientPathEntry entry : changeSet.getEntries()) {
                    // The first path segment is taken as the artifact set: "dist/lib/a.jar" gives
                    // "dist". Entries with no "/" or a leading "/" (index 0) are skipped.
                    int sepIndex = entry.getPath().indexOf("/");
                    if (sepIndex > 0) {
                        String artifactSet = entry.getPath().substring(0, sepIndex);
                        artifactSetSet.add(artifactSet);
                    }
                }
            }

            // The HashSet drops repeated set names before the list is sorted.
            setList.addAll(artifactSetSet);
            Collections.sort(setList);
        }

        return setList;
    }
}
