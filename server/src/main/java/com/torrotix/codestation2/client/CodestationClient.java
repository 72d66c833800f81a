/*
 * Talks to a Codestation server over HTTP to look up projects and build lives, download and upload
 * artifact sets, submit a dependency configuration and fetch project listings as raw text. Each
 * public operation calls a per-server variant against the primary server first. If that throws
 * ConnectException, InvalidUrlException or HttpException, it tries each backup server in the order
 * they were added, returning the first success or rethrowing the primary server's exception. Every
 * request is built through the RequestFactory and wrapped with the protocol version, auth token
 * and current client id. A successful response must report the same protocol version as this
 * client, and mapRequestErrorToException turns any non-OK status into a typed exception.
 */
package com.torrotix.codestation2.client;

import com.torrotix.codestation2.client.exception.BuildLifeNotFoundException;
import com.torrotix.codestation2.client.exception.CodestationVersionException;
import com.torrotix.codestation2.client.exception.HttpException;
import com.torrotix.codestation2.client.exception.InternalServerErrorException;
import com.torrotix.codestation2.client.exception.InvalidCredentialsException;
import com.torrotix.codestation2.client.exception.InvalidParametersException;
import com.torrotix.codestation2.client.exception.InvalidUrlException;
import com.torrotix.codestation2.client.exception.ProjectInfoNotFoundException;
import com.torrotix.codestation2.client.exception.ServerNotFoundException;
import com.torrotix.codestation2.client.filemetadata.FileMetadataWriter;
import com.torrotix.codestation2.client.http.CodestationGetRequest;
import com.torrotix.codestation2.client.http.CodestationPostRequest;
import com.torrotix.codestation2.client.http.CodestationRequest;
import com.torrotix.codestation2.client.http.CodestationResponse;
import com.torrotix.codestation2.client.http.GetRequest;
import com.torrotix.codestation2.client.http.PostRequest;
import com.torrotix.codestation2.client.http.RequestFactory;
import com.torrotix.codestation2.client.transfer.FileTransfer;
import com.torrotix.codestation2.client.transfer.HttpResponseFileTransfer;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.client.v1protocol.HttpResponseFileTransferV1;
import com.torrotix.codestation2.common.ArtifactSetDescriptor;
import com.torrotix.codestation2.common.BuildSpecifier;
import com.torrotix.codestation2.common.Originator;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.integration.origami.commons.fileutils.digest.DigestUtil;
import com.torrotix.integration.origami.commons.fileutils.filelister.FileLister;
import com.torrotix.integration.origami.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.integration.origami.commons.fileutils.filelister.FileType;
import com.torrotix.integration.origami.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.xml.DOMUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The only state that changes after construction is the backup list and the client id. Both are
 * read each time a request is built, so changing them between calls affects only later requests,
 * including backup attempts inside a call still running.
 */
public class CodestationClient {
    /**
     * Every endpoint path below starts with "/", so server.resolve replaces whatever path the
     * server URI carries and keeps only its scheme, host and port. A server URI whose path is /app
     * still resolves LOOKUP_PATH to /tasks/codestation2/Codestation/projectLookup on that host.
     */
    private static final String CS_PATH = "/tasks/codestation2/Codestation";
    private static final String LOOKUP_PATH = CS_PATH + "/projectLookup";
    private static final String BL_LOOKUP_PATH = CS_PATH + "/buildLifeLookup";
    private static final String DOWNLOAD_PATH = CS_PATH + "/downloadArtifactSet";
    private static final String UPLOAD_PATH = CS_PATH + "/artifactUpload";
    private static final String PROCESS_DEP_CONFIG_PATH = CS_PATH
            + "/processDependencyConfig";
    private static final String GET_ANTHILL_PROJECTS_PATH = CS_PATH
            + "/getAnthillProjects";
    private static final String GET_ANTHILL_PROJECT_WORKFLOWS_PATH = CS_PATH
            + "/getAnthillProjectWorkflows";
    private static final String GET_CODESTATION_PROJECTS_PATH = CS_PATH
            + "/getCodestationProjects";
    private static final String GET_PROJECT_DETAILS_PATH = CS_PATH
            + "/getProjectDetails";
    private static final String GET_PROJECT_BUILD_LIVES_PATH = CS_PATH
            + "/getProjectBuildLives";

    /**
     * Format template with a single %s that takes the multipart part name being attached, such as
     * a relative file path, "digest", "timestamps" or "special files".
     */
    private static final String ATTACH_PATH_MSG = "Attaching %s to upload request";

    /**
     * Always tried first by every public operation. The constructor guarantees it is absolute and
     * has both a scheme and a host.
     */
    private final URI primaryServer;
    /**
     * Tried in insertion order only after the primary server fails with one of the three fallback
     * exception types. Entries are not validated or de-duplicated, so a URI added twice is tried
     * twice.
     */
    private final List<URI> backupServerList = new ArrayList<>();

    private final RequestFactory requestFactory;
    /**
     * Passed to addCodestationAuthorizationHeader on every request built by
     * newCodestationGetRequest and newCodestationPostRequest. The constructor does not check it
     * for null.
     */
    private final String authToken;

    /**
     * May be null. Every logging call in this class first checks for null, so a null logger
     * silences all output without changing any other behaviour.
     */
    private final Logger log;

    /**
     * Sent with every request and compared for exact equality against the version each successful
     * response reports. Because downloadArtifacts runs that check before picking a transfer, its
     * choice between the version-1 transfer and the other transfer follows this value.
     */
    private final int protocolVersion;

    /**
     * Null until setClientId is called. It is read when each request is built, not when the client
     * is constructed.
     */
    private UUID clientId = null;

    /**
     * Only server and requestFactory are required. authToken and log may be null, and
     * protocolVersion is not range-checked. The server URI must be absolute and carry a host; for
     * example, "file:/tmp/x" is absolute but has no host, so the host check rejects it.
     */
    public CodestationClient(URI server, RequestFactory requestFactory, String authToken, Logger log, int protocolVersion) {
        if (server == null) throw new NullPointerException("server");
        if (requestFactory == null) throw new NullPointerException("requestFactory");
        if (!server.isAbsolute()) throw new IllegalArgumentException("server URI is not absolute: " + server);
        if (server.getScheme() == null) throw new IllegalArgumentException("server URI does not " + "specify a scheme: " + server);
        if (server.getHost() == null) throw new IllegalArgumentException("server URI does not " + "specify a host: " + server);

        this.primaryServer = server;
        this.requestFactory = requestFactory;
        this.authToken = authToken;
        this.log = log;
        this.protocolVersion = protocolVersion;
    }

    public UUID getClientId() {
        return clientId;
    }

    /**
     * Takes effect for requests built after this call, because newCodestationGetRequest and
     * newCodestationPostRequest read the field each time.
     */
    public void setClientId(UUID clientId) {
        this.clientId = clientId;
    }

    public URI getServer() {
        return primaryServer;
    }

    /**
     * Appends without checking for null or duplicates. A null entry is passed to the per-server
     * methods like any other URI when the fallback reaches it.
     */
    public void addBackupServer(URI server) {
        backupServerList.add(server);
    }

    /**
     * Copies the list into a new array, so changing the returned array does not change the backup
     * servers that are tried.
     */
    public URI[] getBackupServerArray() {
        URI[] backupServerArray = new URI[backupServerList.size()];
        backupServerList.toArray(backupServerArray);
        return backupServerArray;
    }

    /**
     * Only ConnectException, InvalidUrlException and HttpException from the primary server (or
     * subtypes of them) start the fallback. Any other exception, such as a version mismatch or a
     * parse failure wrapped in RuntimeException, propagates at once without trying backups.
     */
    public ProjectInfo lookupProject(Originator originator, BuildSpecifier specifier) throws IOException {
        if (originator == null) throw new NullPointerException("originator");
        if (specifier == null) throw new NullPointerException("specifier");

        ProjectInfo projectInfo = null;
        // A non-null value is the signal to try the backups. It is also what gets rethrown when
        // every backup fails, so the caller sees the primary server's error rather than the last
        // backup's.
        IOException exception = null;
        try {
            // send to primary server
            projectInfo = lookupProject(primaryServer, originator, specifier);
        } catch (ConnectException e) {
            // try a back up server
            exception = e;
        } catch (InvalidUrlException e) {
            // try a back up server
            exception = e;
        } catch (HttpException e) {
            // try a back up server
            exception = e;
        }

        if (exception != null) {
            if (log != null) {
                log.debug(String.format(
                                "Error contacting primary server %s: %s", primaryServer, exception.getMessage()));
            }
            // backupServerSuccess separates "a backup answered" from "the loop ran out". The loop
            // also ends with it still false when there are no backups at all.
            boolean backupServerSuccess = false;
            for (int i = 0; i < backupServerList.size(); i++) {
                URI backupServer = backupServerList.get(i);
                // Reset for each backup and set only in a catch. The finally block therefore logs
                // failed attempts only. On the success path break still runs finally, but
                // backupException is null there.
                Exception backupException = null;
                try {
                    projectInfo = lookupProject(backupServer, originator, specifier);
                    backupServerSuccess = true;
                    break;
                } catch (ConnectException e) {
                    backupException = e;
                    continue;
                } catch (InvalidUrlException e) {
                    backupException = e;
                    continue;
                } catch (HttpException e) {
                    backupException = e;
                    continue;
                } finally {
                    if (backupException != null && log != null) {
                        log.debug(String
                                        .format("Error contacting backup server %s: %s",
                                                        backupServer, backupException
                                                                        .getMessage()));
                    }
                }
            }

            // The primary server's exception is thrown after this check when no backup succeeded,
            // including when the backup list is empty.
            if (backupServerSuccess) {
                return projectInfo;
            }

            // throw the original exception back
            throw exception;
        }
        // Reached only when the primary server answered without one of the fallback exceptions.
        return projectInfo;
    }

    /**
     * The originator and the specifier both write their request parameters into one map, which
     * becomes the query of a GET to the project lookup endpoint. The response body is parsed as
     * XML and its root element is unmarshalled into a ProjectInfo.
     */
    private ProjectInfo lookupProject(URI server, Originator originator, BuildSpecifier specifier) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        originator.addRequestParameters(parameters);
        specifier.addRequestParameters(parameters);
        CodestationGetRequest request = newLookupRequest(server);
        request.addParameters(parameters);

        try {
            // The response is closed in the inner finally on every path, including after a
            // successful unmarshal, so the XML is fully read from the stream before this method
            // returns.
            CodestationResponse response = request.execute();
            try {
                final int code = response.getCode();
                switch (code) {
                    case HttpURLConnection.HTTP_OK: {
                        int version = response.getProtocolVersion();
                        // Checked before the body is parsed, so a server speaking another protocol
                        // version fails with CodestationVersionException instead of a confusing
                        // parse error.
                        checkClientVersion(version);

                        InputStream stream = response.getContentStream();
                        Document doc = DOMUtils.loadDocument(stream);
                        Element root = doc.getDocumentElement();

                        ProjectInfo result = ProjectInfo.unmarshal(root);
                        return result;
                    }

                    default: {
                        // mapRequestErrorToException throws for every status code, the default
                        // branch included. The AssertionError only satisfies the compiler's need
                        // for this branch to end abruptly.
                        mapRequestErrorToException(request, response);
                        throw new AssertionError();
                    }
                }
            } finally  {
                response.close();
            }
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (UnknownHostException e) {
            // Tags the failure with the server that could not be resolved. Whether this starts the
            // backup fallback depends on how ServerNotFoundException relates to the three
            // exception types the public method catches.
            throw new ServerNotFoundException("Unknown host " + e.getMessage(), server);
        } catch (IllegalStateException e) {
            // The request layer reports a bad scheme only through the message text. Matching on it
            // turns that case into InvalidUrlException, which the public method does fall back on.
            // Any other IllegalStateException is rethrown unchanged.
            if (e.getMessage().indexOf("unsupported protocol") != -1) {
                throw new InvalidUrlException(e.getMessage(), server);
            } else {
                throw e;
            }
        } catch (IllegalArgumentException e) {
            // A URI with no host surfaces as an IllegalArgumentException with this message and is
            // reclassified as InvalidUrlException. Other IllegalArgumentExceptions pass through
            // unchanged.
            if (e.getMessage().indexOf("Host name may not be null") != -1) {
                throw new InvalidUrlException(e.getMessage(), server);
            } else {
                throw e;
            }
        }
    }

    /**
     * Follows the same primary-then-backups order as lookupProject, but nothing here logs the
     * primary or the backup failures. The primary server's exception is what is rethrown when
     * every backup fails.
     */
    public Long lookupBuildLife(Originator originator, BuildSpecifier specifier) throws IOException {
        if (originator == null) throw new NullPointerException("originator");
        if (specifier == null) throw new NullPointerException("specifier");

        Long buildLife = null;
        IOException exception = null;

        try {
            // send to primary server
            buildLife = lookupBuildLife(primaryServer, originator, specifier);
        }
        catch (ConnectException e) {
            // try a back up server
            exception = e;
        }
        catch (InvalidUrlException e) {
            // try a back up server
            exception = e;
        }
        catch (HttpException e) {
            // try a back up server
            exception = e;
        }

        if (exception != null) {
            boolean backupServerSuccess = false;

            for (int i = 0; i < backupServerList.size(); i++) {
                URI backupServer = backupServerList.get(i);

                try {
                    buildLife = lookupBuildLife(backupServer, originator, specifier);
                    backupServerSuccess = true;
                    break;
                }
                catch (ConnectException e) { }
                catch (InvalidUrlException e) { }
                catch (HttpException e) { }
            }

            if (backupServerSuccess) {
                return buildLife;
            }

            // throw the original exception back
            throw exception;
        }

        return buildLife;
    }

    /**
     * Sends the same originator and specifier parameters as the project lookup, but to the
     * build-life lookup endpoint. The root element's child text is read as the build life id.
     */
    private Long lookupBuildLife(URI server, Originator originator, BuildSpecifier specifier) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        originator.addRequestParameters(parameters);
        specifier.addRequestParameters(parameters);
        CodestationGetRequest request = newBuildLifeLookupRequest(server);
        request.addParameters(parameters);

        try {
            final CodestationResponse response = request.execute();
            try {
                final int code = response.getCode();
                switch (code) {
                    case HttpURLConnection.HTTP_OK: {
                        int version = response.getProtocolVersion();
                        checkClientVersion(version);

                        InputStream stream = response.getContentStream();
                        Document doc = DOMUtils.loadDocument(stream);
                        Element root = doc.getDocumentElement();

                        // Long.valueOf accepts only a decimal long. Text such as "12a", or no
                        // child text, throws NumberFormatException, which is not caught here and
                        // bypasses the backup fallback.
                        Long result = Long.valueOf(DOMUtils.getChildText(root));
                        return result;
                    }

                    default: {
                        mapRequestErrorToException(request, response);
                        throw new AssertionError();
                    }
                }
            } finally {
                response.close();
            }
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (UnknownHostException e) {
            throw new ServerNotFoundException("Unknown host " + e.getMessage(), server);
        } catch (IllegalStateException e) {
            if (e.getMessage().indexOf("unsupported protocol") != -1) {
                throw new InvalidUrlException(e.getMessage(), server);
            } else {
                throw e;
            }
        } catch (IllegalArgumentException e) {
            if (e.getMessage().indexOf("Host name may not be null") != -1) {
                throw new InvalidUrlException(e.getMessage(), server);
            } else {
                throw e;
            }
        }
    }

    /**
     * Passes a null lastUpdate through to the request builder.
     */
    public FileTransfer downloadArtifacts(ArtifactSetDescriptor setDescriptor) throws IOException {
        return downloadArtifacts(setDescriptor, (Date) null);
    }

    /**
     * Returns null when there is nothing to transfer (server status 304 or 420). Otherwise the
     * returned FileTransfer keeps the HTTP response open, so the caller owns it and must close it
     * to release the connection.
     */
    public FileTransfer downloadArtifacts(ArtifactSetDescriptor setDescriptor, Date lastUpdate)
    throws IOException {
        if (setDescriptor == null) {
            throw new NullPointerException("setDescriptor");
        }

        FileTransfer fileTransfer = null;

        // download
        IOException exception = null;
        // A failed download on the primary server leaves no open response behind: the per-server
        // method closes it whenever it returns null or throws.
        try {
            // send to primary server
            fileTransfer = downloadArtifacts(primaryServer, setDescriptor, lastUpdate);
        }
        catch (ConnectException e) {
            // try a back up server
            exception = e;
        }
        catch (InvalidUrlException e) {
            // try a back up server
            exception = e;
        }
        catch (HttpException e) {
            // try a back up server
            exception = e;
        }

        if (exception != null) {
            boolean backupServerSuccess = false;

            for (int i = 0; i < backupServerList.size(); i++) {
                URI backupServer = backupServerList.get(i);

                try {
                    fileTransfer =
                        downloadArtifacts(backupServer, setDescriptor, lastUpdate);
                    backupServerSuccess = true;
                    break;
                }
                catch (ConnectException e) { }
                catch (InvalidUrlException e) { }
                catch (HttpException e) { }
            }

            if (backupServerSuccess) {
                return fileTransfer;
            }

            // throw the original exception back
            throw exception;
        }

        return fileTransfer;
    }

    /**
     * Public, so a caller can target one specific server and skip the backup fallback. Simple
     * parameters go into the request parameters, while the descriptor's multistring entries become
     * separate string multipart fields, one per key.
     */
    public FileTransfer downloadArtifacts(URI server,
                                          ArtifactSetDescriptor setDescriptor,
                                          Date lastUpdate)
    throws IOException {
        FileTransfer result = null;

        Map<String, String> parameters = new HashMap<>();
        Map<String, String> parts = new HashMap<>();
        setDescriptor.addRequestParameters(parameters);
        setDescriptor.addMultistringParts(parts);

        CodestationPostRequest request = newDownloadRequest(server, lastUpdate);
        request.addParameters(parameters);
        for (String key : parts.keySet()) {
            request.addStringMultiPart(key, parts.get(key));
        }

        try {
            // Set only after the switch completes without throwing. The finally block uses it to
            // tell an error exit from a normal one.
            boolean successful = false;
            final CodestationResponse response = request.execute();
            try {
                final int code = response.getCode();
                switch (code) {
                    case HttpURLConnection.HTTP_OK: {
                        if (log != null) {
                            log.debug("Download: Status OK - preparing transfer from stream");
                        }

                        int version = response.getProtocolVersion();
                        checkClientVersion(version);
                        // Once checkClientVersion has passed, version equals protocolVersion, so
                        // this choice really follows the client's configured version. Only the
                        // non-1 transfer is given the descriptor's filter.
                        if (version == 1) {
                            result = new HttpResponseFileTransferV1(response);
                        } else {
                            result = new HttpResponseFileTransfer(response, setDescriptor.getFilter());
                        }

                        break;
                    }

                    // A 303 redirect ends in a plain IOException. That is not one of the three
                    // types the public method catches, so no backup server is tried.
                    case HttpURLConnection.HTTP_SEE_OTHER: {
                        throw new IOException("CAS does not yet support the "
                                + "Codestation2 protocol for downloading.");
                    }

                    // The server judged the cache current against the If-Modified-Since value from
                    // lastUpdate. A null result tells the caller that nothing needs to be copied.
                    case HttpURLConnection.HTTP_NOT_MODIFIED: {
                        if (log != null) {
                            log.info("Cache is up-to-date; skipping "
                                    + "artifact transfer from server.");
                        }

                        result = null;

                        break;
                    }

                    // empty artifact set
                    case 420: {
                        // Status 420 means the artifact set is empty. It is logged as a warning
                        // and reported to the caller as null, the same as 304.
                        if (log != null) {
                            log.warn("Artifact set is empty");
                        }

                        result = null;

                        break;
                    }

                    default: {
                        mapRequestErrorToException(request, response);
                        throw new AssertionError();
                    }
                }
                // Reached for 200, 304 and 420. Every other status, and a failed version check,
                // exits the switch by throwing first.
                successful = true;
            } finally  {
                // On an error exit the content stream is closed first, with any failure ignored.
                // The response itself is closed whenever result is null, which covers every error
                // exit (result is assigned only after the version check) and the 304 and 420
                // cases. A non-null result keeps the response open for the transfer to read from.
                if (!successful) {
                    if (response != null && response.getContentStream() != null) {
                        // ignore exceptions closing stream on error
                        try {
                            response.getContentStream().close();
                        } catch (Throwable t) {}
                    }
                }
                // keep the response open only if we are going to return a result
                // that will need it.  the result should be closed to close the
                // underlying response.
                if (result == null)
                response.close();
            }
        } catch (UnknownHostException e) {
            // No parser exceptions are caught here, because the body is never parsed in this
            // method; the FileTransfer consumes it later.
            throw new ServerNotFoundException("Unknown host " + e.getMessage(), server);
        } catch (IllegalStateException e) {
            if (e.getMessage().indexOf("unsupported protocol") != -1) {
                throw new InvalidUrlException(e.getMessage(), server);
            } else {
                throw e;
            }
        } catch (IllegalArgumentException e) {
            if (e.getMessage().indexOf("Host name may not be null") != -1) {
                throw new InvalidUrlException(e.getMessage(), server);
            } else {
                throw e;
            }
        }

        return result;
    }

    /**
     * Uploads only the files matched by the filter, with every metadata option turned off.
     */
    public void uploadArtifacts(ArtifactSetDescriptor setDescriptor, File baseDir) throws IOException {
        uploadArtifacts(setDescriptor, baseDir, false, false, false, false, false);
    }

    /**
     * Falls back to the backups like the lookups do. The per-server upload sends several requests
     * in sequence, so a failure partway through can leave earlier batches on the primary server.
     * The backup attempt then starts again from the first batch.
     */
    public void uploadArtifacts(ArtifactSetDescriptor setDescriptor, File baseDir,
    boolean preserveTimeStamps, boolean includeDirsAndSymlinks, boolean includePermissions,
    boolean includeOwner, boolean includeGroup) throws IOException {
        if (setDescriptor == null) throw new NullPointerException("setDescriptor");

        // upload
        IOException exception = null;
        try {
            // send to primary server
            uploadArtifacts(primaryServer, setDescriptor, baseDir, preserveTimeStamps,
            includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup);
            // Returning here on success means the code below runs only after one of the three
            // caught failures.
            return;
        }
        catch (ConnectException e) {
            // try a back up server
            exception = e;
        }
        catch (InvalidUrlException e) {
            // try a back up server
            exception = e;
        }
        catch (HttpException e) {
            // try a back up server
            exception = e;
        }

        if (exception != null) {
            if (log != null) {
                log.error("Could not upload to primary server " + primaryServer
                        + ": " + exception.toString());
            }

            boolean backupServerSuccess = false;

            for (int i = 0; i < backupServerList.size(); i++) {
                URI backupServer = backupServerList.get(i);

                try {
                    uploadArtifacts(backupServer, setDescriptor, baseDir,
                        preserveTimeStamps, includeDirsAndSymlinks, includePermissions,
                        includeOwner, includeGroup);
                    backupServerSuccess = true;
                    break;
                }
                catch (ConnectException e) {
                    if (log != null) {
                        log.error("Could not upload to secondary server " + backupServer
                                + ": " + e.toString());
                    }
                }
                catch (InvalidUrlException e) {
                    if (log != null) {
                        log.error("Could not upload to secondary server " + backupServer
                                + ": " + e.toString());
                    }
                }
                catch (HttpException e) {
                    if (log != null) {
                        log.error("Could not upload to secondary server " + backupServer
                                + ": " + e.toString());
                    }
                }
            }

            if (backupServerSuccess) {
                return;
            }

            // throw the original exception back
            throw exception;
        }
    }

    /**
     * A null filter leaves both pattern arrays null, so the listing applies neither includes nor
     * excludes. The patterns are logged at info level before listing.
     */
    private List<TypedFile> getFilesToPublishFromFileSystem(ArtifactSetDescriptor setDescriptor,
    File baseDir, boolean preserveTimeStamps, boolean includeDirsAndSymlinks,
    boolean includePermissions, boolean includeOwner, boolean includeGroup)
    throws IOException {
        final String[] includes = (setDescriptor.getFilter() == null)
            ? null : setDescriptor.getFilter().getIncludes();
        final String[] excludes = (setDescriptor.getFilter() == null)
            ? null: setDescriptor.getFilter().getExcludes();

        if (log != null) {
            // Each pattern goes on its own tab-indented line. A null or empty array still produces
            // the bracket pair, for example "Including [\n];".
            StringBuilder includeMsg = new StringBuilder("Including [\n");
            if (includes != null && includes.length > 0) {
                for (String include : includes) {
                    includeMsg.append("\t").append(include).append("\n");
                }
            }
            includeMsg.append("];");

            StringBuilder excludeMsg = new StringBuilder("Excluding [\n");
            if (excludes != null && excludes.length > 0) {
                for (String exclude : excludes) {
                    excludeMsg.append("\t").append(exclude).append("\n");
                }
            }
            excludeMsg.append("];");

            log.info("Base Dir " + baseDir);
            log.info(includeMsg.toString());
            log.info(excludeMsg.toString());
        }
        if (log != null) {
            if (includeDirsAndSymlinks) {
                log.debug("Including directories and symlinks in artifact set");
            }
            else {
                log.debug("Excluding directories and symlinks from artifact set");
            }
        }

        final List<TypedFile> fileList = getFileListExcludingDigest(
            baseDir, includes, excludes, includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup);
        return fileList;
    }

    /**
     * Lists the files once, then splits them into batches, one per upload request. When
     * preserveTimeStamps is set, each batch also records the modification times of its files and
     * of their not-yet-recorded parent directories.
     */
    private List<FilesToPublish> getFilesToPublish(ArtifactSetDescriptor setDescriptor, File baseDir,
    boolean preserveTimeStamps, boolean includeDirsAndSymlinks, boolean includePermissions,
    boolean includeOwner, boolean includeGroup, int maxFilesPerUpload) throws IOException {
        List<FilesToPublish> artifactUploadList = new ArrayList<>();

        final List<TypedFile> fileList = getFilesToPublishFromFileSystem(
            setDescriptor, baseDir, preserveTimeStamps, includeDirsAndSymlinks,
            includePermissions, includeOwner, includeGroup);

        if (log != null) {
            log.debug(fileList.size() + " files to copy");
        }

        FilesToPublish filesToPublish = new FilesToPublish();
        // Shared across all batches, so a directory's timestamp is recorded only in the first
        // batch that holds a file beneath it.
        Set<File> sentDirs = new HashSet<>();
        for (final TypedFile file : fileList) {
            final String  path = file.path();
            final FileType type = file.type();

            final File actualFile = file.translate(baseDir);

            if (log != null) {
                log.debug("File " + path + ", type " + type);
            }

            // The digest file is not placed in any batch here, because every upload request
            // attaches it separately from baseDir. The continue also skips the batch-size check
            // below for that entry.
            if (DigestUtil.getDigestFileName().equals(path)) {
                if (log != null) {
                    log.debug("-- Skipping for now");
                }
                // save for later processing (at the end)
                continue;
            }
            else {
                // just copies the file up
                if (log != null) {
                    log.debug("-- Attaching to upload");
                }
                filesToPublish.addTypedFile(file);

                // Walks up from the file's parent directory until it reaches baseDir, judged by
                // canonical path length. The walk stops early at the first directory already
                // recorded, whose ancestors were recorded with it. For baseDir /b and file
                // /b/x/y/f, the walk records x/y and then x; a later /b/x/y/g stops at once.
                if (preserveTimeStamps) {
                    filesToPublish.addFileTimestamp(file.path(), actualFile.lastModified());
                    File parentDir = actualFile.getParentFile();
                    while (parentDir != null &&
                    parentDir.getCanonicalPath().length() > baseDir.getCanonicalPath().length()) {
                        final String relativePath =
                            FileUtils.getRelativePath(baseDir, parentDir);
                        if (sentDirs.add(parentDir)) {
                            filesToPublish.addFileTimestamp(relativePath, parentDir.lastModified());
                            parentDir = parentDir.getParentFile();
                        }
                        else {
                            parentDir = null;
                        }
                    }
                }
            }
            // break out files to upload into smaller chunks
            if (filesToPublish.size() >= maxFilesPerUpload) {
                artifactUploadList.add(filesToPublish);
                filesToPublish = new FilesToPublish();
            }

        }

        // The last, partial batch is kept only if it is non-empty. When nothing matched, the list
        // is empty and the upload sends no request at all, not even the digest.
        if (!filesToPublish.isEmpty()) {
            artifactUploadList.add(filesToPublish);
        }

        return artifactUploadList;
    }

    /**
     * Sends one multipart POST per batch, in order, to the upload endpoint. Each request carries
     * the descriptor's parameters, the regular files' contents, the digest, and optionally
     * timestamps and a metadata file for special files and ownership.
     */
    private void uploadArtifacts(URI server, ArtifactSetDescriptor setDescriptor, File baseDir,
    boolean preserveTimeStamps, boolean includeDirsAndSymlinks, boolean includePermissions,
    boolean includeOwner, boolean includeGroup) throws IOException {

        if (log != null) {
            log.info("Upload To Codestation server " + server);
        }

        // Defaults to 100. The system property is read on every call, so changing it affects the
        // next upload. A blank value is ignored, and a value that does not parse as an int, such
        // as "1e3", is logged and the default kept.
        int maxFilesPerUpload = 100;

        // check for overrides
        String maxFilesPerUploadStr = System.getProperty("codestation.maxFilesPerUpload");
        if (StringUtils.isNotBlank(maxFilesPerUploadStr)) {
            try {
                maxFilesPerUpload = Integer.parseInt(maxFilesPerUploadStr);
            }
            catch (NumberFormatException e) {
                if (log != null) {
                    log.warn("Unable to parse the codestation.maxFilesPerUpload property " +
                        "value '" + maxFilesPerUploadStr + "'. Using the default instead.");
                }
            }
        }

        final List<FilesToPublish> filesToPublishList = getFilesToPublish(
            setDescriptor, baseDir, preserveTimeStamps,
            includeDirsAndSymlinks, includePermissions, includeOwner, includeGroup,
            maxFilesPerUpload);

        if (log != null) {
            log.info("Uploading files using " + filesToPublishList.size() + " request(s).");
        }

        // Each batch gets a fresh request. The request is not reused across batches because each
        // one carries different file parts.
        for (FilesToPublish filesToPublish : filesToPublishList) {
            if (log != null) {
                log.info(""); // break the lines up
            }

            final CodestationPostRequest request = newUploadRequest(server);
            // Created only when metadata is requested. The outer finally deletes it after the
            // request finishes, whether the request succeeded or not.
            File metadataTempFile = null;

            try {
                Map<String, String> queryParams = new HashMap<>();
                setDescriptor.addRequestParameters(queryParams);

                request.addParameters(queryParams);

                for (TypedFile file : filesToPublish.getTypedFiles()) {
                    // Only regular files get a content part. Directories and symlinks reach the
                    // server only through the metadata file, and only when includeDirsAndSymlinks
                    // let the lister return them.
                    if (file.type() == FileType.REGULAR) {
                        final String  path = file.path();
                        final File actualFile = file.translate(baseDir);

                        if (log != null) {
                            log.info(String.format(ATTACH_PATH_MSG, path));
                        }
                        request.addFileMultiPart(path, actualFile);
                    }
                }

                // Attached to every batch whenever it exists in baseDir. It is sent under the same
                // name it has on disk.
                final File digestFile = new File(baseDir, DigestUtil.getDigestFileName());
                if (digestFile.exists()) {
                    if (log != null) {
                        log.debug(String.format(ATTACH_PATH_MSG, "digest"));
                    }
                    request.addFileMultiPart(DigestUtil.getDigestFileName(), digestFile);
                }

                // The timestamps gathered by getFilesToPublish for this batch are sent as one
                // string part under a fixed name.
                if (preserveTimeStamps) {
                    if (log != null) {
                        log.debug(String.format(ATTACH_PATH_MSG, "timestamps"));
                    }
                    request.addStringMultiPart(
                        "..file-timestamp-info..",
                        filesToPublish.getTimestampContent());
                }

                // With any of permissions, owner or group requested, every file in the batch gets
                // a metadata entry. With only includeDirsAndSymlinks, only non-regular entries
                // such as directories and symlinks are written. The writer is closed before the
                // file is attached, so the whole file is written by the time the request is sent.
                if (includeDirsAndSymlinks || includePermissions || includeOwner || includeGroup) {
                    // The file goes to the default temporary directory and gets a generated name
                    // with this prefix and suffix.
                    metadataTempFile = File.createTempFile("special-file-info", ".tmp");
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(metadataTempFile));
                    FileMetadataWriter writer = new FileMetadataWriter(out);
                    try {
                        for (TypedFile file : filesToPublish.getTypedFiles()) {
                            if (log != null) {
                                // Only symlinks are logged here, with both their path and their
                                // link target.
                                if (file.type() == FileType.SYMLINK) {
                                    log.debug("-- Adding " + file.type() + " '" + file.path()
                                    + "' to '" + file.linkPath() + "' to special file");
                                }
                            }
                            if (includePermissions || includeOwner || includeGroup) {
                                writer.addEntry(file);
                            }
                            else {
                                if (file.type() != FileType.REGULAR) {
                                    writer.addEntry(file);
                                }
                            }
                        }
                    }
                    finally {
                        writer.close();
                    }

                    if (log != null) {
                        log.debug(String.format(ATTACH_PATH_MSG, "special files"));
                    }
                    request.addFileMultiPart(
                        "...torrotix-special-file-info", metadataTempFile);
                }

                if (log != null) {
                    log.info("Executing upload request");
                }

                // The response is closed in the finally below on every path, once its status has
                // been handled.
                final CodestationResponse response = request.execute();
                try {
                    final int code = response.getCode();
                    switch (code) {
                        // The response body is read only when logging is enabled. It is then
                        // printed at info level as the server's report of the upload.
                        case HttpURLConnection.HTTP_OK:

                        final String contentType = response.getContentType();
                        if (!"text/plain".equalsIgnoreCase(contentType)) {
                        }

                        if (log != null) {
                            log.debug("Upload: Status OK - preparing transfer from stream");
                            String content = response.getContent();
                            if (content != null) {
                                log.info(content);
                            }
                        }

                        if (log != null) {
                            log.info(""); // break the lines up
                        }
                        break;

                        // Any non-200 status throws through mapRequestErrorToException, ending the
                        // upload. Later batches are not sent.
                        default : {
                            mapRequestErrorToException(request, response);
                            throw new AssertionError();
                        }
                    }
                } catch (IllegalStateException e) {
                    if (e.getMessage().indexOf("unsupported protocol") != -1) {
                        throw new InvalidUrlException(e.getMessage(), server);
                    } else {
                        throw e;
                    }
                } catch (IllegalArgumentException e) {
                    if (e.getMessage().indexOf("Host name may not be null") != -1) {
                        throw new InvalidUrlException(e.getMessage(), server);
                    } else {
                        throw e;
                    }
                } finally {
                    response.close();
                }
            } finally {
                // Runs after the request and its response are done, so the temporary file is never
                // deleted while it is still being sent.
                if (metadataTempFile != null) {
                    metadataTempFile.delete();
                }
            }
        }
    }

    /**
     * With no specifier, the request carries no query parameters besides what the request wrappers
     * add.
     */
    public ProjectInfo processDependencyConfig(String config) throws IOException {
        return processDependencyConfig(config, null);
    }

    /**
     * Uses the same primary-then-backups order and rethrow rule as the other operations. A null
     * config is rejected before any request is made.
     */
    public ProjectInfo processDependencyConfig(String config, BuildSpecifier specifier) throws IOException {
        if (config == null) throw new NullPointerException("config");

        ProjectInfo projectInfo = null;
        IOException exception = null;
        try {
            // send to primary server
            projectInfo = processDependencyConfig(primaryServer, config, specifier);
        }
        catch (ConnectException e) {
            // try a back up server
            exception = e;
        }
        catch (InvalidUrlException e) {
            // try a back up server
            exception = e;
        }
        catch (HttpException e) {
            // try a back up server
            exception = e;
        }

        if (exception != null) {
            if (log != null) {
                log.error("Could not upload to primary server " + primaryServer
                        + ": " + exception.toString());
            }

            boolean backupServerSuccess = false;

            for (int i = 0; i < backupServerList.size(); i++) {
                URI backupServer = backupServerList.get(i);

                try {
                    projectInfo = processDependencyConfig(backupServer, config, specifier);
                    backupServerSuccess = true;
                    break;
                }
                catch (ConnectException e) {
                    if (log != null) {
                        log.error("Could not upload to secondary server " + backupServer
                                + ": " + e.toString());
                    }
                }
                catch (InvalidUrlException e) {
                    if (log != null) {
                        log.error("Could not upload to secondary server " + backupServer
                                + ": " + e.toString());
                    }
                }
                catch (HttpException e) {
                    if (log != null) {
                        log.error("Could not upload to secondary server " + backupServer
                                + ": " + e.toString());
                    }
                }
            }

            if (backupServerSuccess) {
                return projectInfo;
            }

            // throw the original exception back
            throw exception;
        }
        return projectInfo;
    }

    /**
     * Posts the configuration text as a string multipart field named project-dependencies.xml. The
     * specifier's parameters are added only when a specifier is given. The response body is read
     * fully into a string, then parsed and unmarshalled into a ProjectInfo.
     */
    private ProjectInfo processDependencyConfig(URI server, String config, BuildSpecifier specifier)
    throws IOException {
        final CodestationPostRequest req = newProcessDepConfigRequest(server);
        ProjectInfo projectInfo = null;

        Map<String, String> parameters = new HashMap<>();
        if (specifier != null) {
            specifier.addRequestParameters(parameters);
        }
        req.addParameters(parameters);
        req.addStringMultiPart("project-dependencies.xml", config);

        // The response is closed in the finally below on every exit, including a successful
        // unmarshal.
        final CodestationResponse resp = req.execute();
        try {
            final int code = resp.getCode();
            switch (code) {
                case HttpURLConnection.HTTP_OK: {
                    int version = resp.getProtocolVersion();
                    // Version mismatch is rejected before the body is read, as in the lookups.
                    checkClientVersion(version);

                    final String respStr = resp.getContent();
                    Document doc = DOMUtils.loadDocument(respStr);
                    Element root = doc.getDocumentElement();

                    projectInfo = ProjectInfo.unmarshal(root);
                    break;
                }

                default: {
                    mapRequestErrorToException(req, resp);
                    throw new AssertionError();
                }
            }
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        catch (SAXException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            if (e.getMessage().indexOf("unsupported protocol") != -1) {
                throw new InvalidUrlException(e.getMessage(), server);
            } else {
                throw e;
            }
        } catch (IllegalArgumentException e) {
            if (e.getMessage().indexOf("Host name may not be null") != -1) {
                throw new InvalidUrlException(e.getMessage(), server);
            } else {
                throw e;
            }
        } finally {
            resp.close();
        }

        return projectInfo;
    }

    /**
     * Returns the response body as raw text without parsing. Each attempt returns straight from
     * its try block, so execution after the first try always has a non-null primary exception.
     * That exception is rethrown after the last backup fails.
     */
    public String getAnthillProjects() throws IOException {
        IOException exception = null;
        try {
            // processGetRequest has already rejected non-200 statuses and version mismatches, so
            // any response that reaches getContent is a successful one.
            final CodestationGetRequest req = newAnthillProjectsRequest(primaryServer);
            final CodestationResponse resp = processGetRequest(req);
            return resp.getContent();
        }
        catch (ConnectException e) {
            exception = e;
        }
        catch (InvalidUrlException e) {
            exception = e;
        }
        catch (HttpException e) {
            exception = e;
        }

        if (log != null) {
            log.error("Could not connect to primary server " + primaryServer
                    + ": " + exception.toString());
        }

        for (int i = 0; i < backupServerList.size(); i++) {
            final URI backupServer = backupServerList.get(i);

            try {
                final CodestationGetRequest req = newAnthillProjectsRequest(backupServer);
                final CodestationResponse resp = processGetRequest(req);
                return resp.getContent();
            }
            catch (ConnectException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
            catch (InvalidUrlException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
            catch (HttpException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
        }

        throw exception;
    }

    /**
     * Same structure as getAnthillProjects, but against the Codestation projects endpoint. The
     * body is returned as raw text.
     */
    public String getCodestationProjects() throws IOException {
        IOException exception = null;
        try {
            final CodestationGetRequest req = newCodestationProjectsRequest(primaryServer);
            final CodestationResponse resp = processGetRequest(req);
            return resp.getContent();
        }
        catch (ConnectException e) {
            exception = e;
        }
        catch (InvalidUrlException e) {
            exception = e;
        }
        catch (HttpException e) {
            exception = e;
        }

        if (log != null) {
            log.error("Could not connect to primary server " + primaryServer
                    + ": " + exception.toString());
        }

        for (int i = 0; i < backupServerList.size(); i++) {
            final URI backupServer = backupServerList.get(i);

            try {
                final CodestationGetRequest req = newCodestationProjectsRequest(backupServer);
                final CodestationResponse resp = processGetRequest(req);
                return resp.getContent();
            }
            catch (ConnectException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
            catch (InvalidUrlException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
            catch (HttpException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
        }

        throw exception;
    }

    /**
     * A fresh request is built for each server, so the project parameter has to be added again in
     * every attempt.
     */
    public String getAnthillProjectWorkflows(long projectId) throws IOException {
        IOException exception = null;
        try {
            final CodestationGetRequest req = newAnthillProjectWorkflowsRequest(primaryServer);
            req.addParameter("project", projectId);
            final CodestationResponse resp = processGetRequest(req);
            return resp.getContent();
        }
        catch (ConnectException e) {
            exception = e;
        }
        catch (InvalidUrlException e) {
            exception = e;
        }
        catch (HttpException e) {
            exception = e;
        }

        if (log != null) {
            log.error("Could not connect to primary server " + primaryServer
                    + ": " + exception.toString());
        }
        for (int i = 0; i < backupServerList.size(); i++) {
            final URI backupServer = backupServerList.get(i);
            try {
                final CodestationGetRequest req =
                    newAnthillProjectWorkflowsRequest(backupServer);
                req.addParameter("project", projectId);
                final CodestationResponse resp = processGetRequest(req);
                return resp.getContent();
            }
            catch (ConnectException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
            catch (InvalidUrlException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
            catch (HttpException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
        }

        throw exception;
    }

    /**
     * Passes the id as the project parameter and null for the other slot.
     */
    public String getAnthillProjectDetails(long projectId) throws IOException {
        return getProjectDetails(projectId, null);
    }

    /**
     * Passes null for the project slot so that getProjectDetails sends the id as
     * codestationProject.
     */
    public String getCodestationProjectDetails(long projectId) throws IOException {
        return getProjectDetails(null, projectId);
    }

    /**
     * When projectId is non-null it is sent as "project" and csProjectId is ignored. Otherwise
     * csProjectId is sent as "codestationProject". The same choice is repeated for each backup
     * request.
     */
    protected String getProjectDetails(Long projectId, Long csProjectId) throws IOException {
        IOException exception = null;
        try {
            final CodestationGetRequest req = newProjectDetailsRequest(primaryServer);
            if (projectId != null) {
                req.addParameter("project", projectId);
            }
            else {
                req.addParameter("codestationProject", csProjectId);
            }
            final CodestationResponse resp = processGetRequest(req);
            return resp.getContent();
        }
        catch (ConnectException e) {
            exception = e;
        }
        catch (InvalidUrlException e) {
            exception = e;
        }
        catch (HttpException e) {
            exception = e;
        }

        if (log != null) {
            log.error("Could not connect to primary server " + primaryServer
                    + ": " + exception.toString());
        }
        for (int i = 0; i < backupServerList.size(); i++) {
            final URI backupServer = backupServerList.get(i);
            try {
                final CodestationGetRequest req = newProjectDetailsRequest(backupServer);
                if (projectId != null) {
                    req.addParameter("project", projectId);
                }
                else {
                    req.addParameter("codestationProject", csProjectId);
                }
                final CodestationResponse resp = processGetRequest(req);
                return resp.getContent();
            }
            catch (ConnectException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
            catch (InvalidUrlException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
            catch (HttpException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
        }

        throw exception;
    }

    /**
     * maxCount may be null, in which case no limit parameter is sent.
     */
    public String getAnthillProfileBuildLives(long profileId, Integer maxCount) throws IOException {
        return getProjectBuildLives(profileId, null, maxCount);
    }

    /**
     * No maxCount is passed, since getProjectBuildLives sends it only alongside a profile id.
     */
    public String getCodestationProjectBuildLives(long projectId) throws IOException {
        return getProjectBuildLives(null, projectId, null);
    }

    /**
     * A non-null profileId selects the profile query and allows an optional maxCount. Otherwise
     * only csProjectId is sent as "codestationProject", and maxCount is dropped. For example, (5,
     * 9, 10) sends profile=5 and maxCount=10 and never sends 9.
     */
    protected String getProjectBuildLives(Long profileId, Long csProjectId, Integer maxCount) throws IOException {
        IOException exception = null;
        try {
            final CodestationGetRequest req = newProjectBuildLivesRequest(primaryServer);
            if (profileId != null) {
                req.addParameter("profile", profileId);
                if (maxCount != null) {
                    req.addParameter("maxCount", maxCount);
                }
            }
            else {
                req.addParameter("codestationProject", csProjectId);
            }
            final CodestationResponse resp = processGetRequest(req);
            return resp.getContent();
        }
        catch (ConnectException e) {
            exception = e;
        }
        catch (InvalidUrlException e) {
            exception = e;
        }
        catch (HttpException e) {
            exception = e;
        }

        if (log != null) {
            log.error("Could not connect to primary server " + primaryServer
                    + ": " + exception.toString());
        }

        for (int i = 0; i < backupServerList.size(); i++) {
            final URI backupServer = backupServerList.get(i);

            try {
                final CodestationGetRequest req = newProjectBuildLivesRequest(backupServer);
                if (profileId != null) {
                    req.addParameter("profile", profileId);
                    if (maxCount != null) {
                        req.addParameter("maxCount", maxCount);
                    }
                }
                else {
                    req.addParameter("codestationProject", csProjectId);
                }
                final CodestationResponse resp = processGetRequest(req);
                return resp.getContent();
            }
            catch (ConnectException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
            catch (InvalidUrlException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
            catch (HttpException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server " + backupServer
                            + ": " + e.toString());
                }
            }
        }

        throw exception;
    }

    /**
     * Executes a GET and returns the response only when the status is 200 and the protocol version
     * matches. The caller reads the content from it. Error statuses throw through
     * mapRequestErrorToException. Host and scheme problems are reported against the request's own
     * URI, because no server argument is passed in.
     */
    private CodestationResponse processGetRequest(CodestationGetRequest req)
    throws IOException {
        try {
            final CodestationResponse result = req.execute();
            final int code = result.getCode();
            // Read before the status is checked, but used only on the 200 path.
            final int version = result.getProtocolVersion();
            switch (code) {
                case HttpURLConnection.HTTP_OK: {
                    checkClientVersion(version);
                    break;
                }

                default: {
                    mapRequestErrorToException(req, result);
                    // should never get here
                    throw new AssertionError();
                }
            }

            // everything ok. return result.
            return result;
        }
        catch (UnknownHostException e) {
            throw new ServerNotFoundException("Unknown host " + e.getMessage(), req.getUri());
        }
        catch (IllegalStateException e) {
            if (e.getMessage().indexOf("unsupported protocol") != -1) {
                throw new InvalidUrlException(e.getMessage(), req.getUri());
            }
            throw e;
        }
        catch (IllegalArgumentException e) {
            if (e.getMessage().indexOf("Host name may not be null") != -1) {
                throw new InvalidUrlException(e.getMessage(), req.getUri());
            }
            throw e;
        }
    }

    /**
     * Requires exact equality with the configured version. A client set to 2 that receives a
     * server version of 1 throws with the message "client v2, server v1".
     */
    private void checkClientVersion(final int version)
    throws CodestationVersionException {
        if (version != protocolVersion) {
            throw new CodestationVersionException("Codestation client rejected server version: "
                    + "client v" + protocolVersion + ", server v" + version);
        }
    }

    /**
     * Adds an If-Modified-Since header built from lastUpdate to the download POST. That header is
     * what lets the server answer 304, which downloadArtifacts treats as an up-to-date cache.
     */
    private CodestationPostRequest newDownloadRequest(final URI server,
    final Date lastUpdate) {
        PostRequest request = requestFactory.newPostRequest(downloadURIForServer(server));
        CodestationPostRequest csRequest = newCodestationPostRequest(request);
        csRequest.addIfModifiedSinceHeader(lastUpdate);
        return csRequest;
    }

    private CodestationGetRequest newLookupRequest(final URI server) {
        GetRequest request = requestFactory.newGetRequest(lookupURIForServer(server));
        return newCodestationGetRequest(request);
    }

    private CodestationGetRequest newBuildLifeLookupRequest(final URI server) {
        GetRequest request = requestFactory.newGetRequest(buildLifeLookupURIForServer(server));
        return newCodestationGetRequest(request);
    }

    private CodestationPostRequest newUploadRequest(final URI server) {
        PostRequest request = requestFactory.newPostRequest(uploadURIForServer(server));
        return newCodestationPostRequest(request);
    }

    private CodestationPostRequest newProcessDepConfigRequest(final URI server) {
        final PostRequest request = requestFactory
                .newPostRequest(processDepConfigURIForServer(server));
        return newCodestationPostRequest(request);
    }

    private CodestationGetRequest newAnthillProjectsRequest(final URI server) {
        final GetRequest request = requestFactory
                .newGetRequest(getAnthillProjectsURIForServer(server));
        return newCodestationGetRequest(request);
    }

    private CodestationGetRequest newAnthillProjectWorkflowsRequest(final URI server) {
        final GetRequest request = requestFactory
                .newGetRequest(getAnthillProjectWorkflowsURIForServer(server));
        return newCodestationGetRequest(request);
    }

    private CodestationGetRequest newCodestationProjectsRequest(final URI server) {
        final GetRequest request = requestFactory
                .newGetRequest(getCodestationProjectsURIForServer(server));
        return newCodestationGetRequest(request);
    }

    private CodestationGetRequest newProjectDetailsRequest(final URI server) {
        final GetRequest request = requestFactory
                .newGetRequest(getProjectDetailsURIForServer(server));
        return newCodestationGetRequest(request);
    }

    private CodestationGetRequest newProjectBuildLivesRequest(final URI server) {
        final GetRequest request = requestFactory
                .newGetRequest(getProjectBuildLivesURIForServer(server));
        return newCodestationGetRequest(request);
    }

    /**
     * Wraps a raw request with the protocol version, auth token and current client id. GET and
     * POST requests are decorated in the same three steps.
     */
    private CodestationGetRequest newCodestationGetRequest(GetRequest request) {
        CodestationGetRequest csRequest = new CodestationGetRequest(request, protocolVersion);
        csRequest.addCodestationAuthorizationHeader(authToken);
        csRequest.addClientId(clientId);
        return csRequest;
    }

    private CodestationPostRequest newCodestationPostRequest(PostRequest request) {
        CodestationPostRequest csRequest = new CodestationPostRequest(request, protocolVersion);
        csRequest.addCodestationAuthorizationHeader(authToken);
        csRequest.addClientId(clientId);
        return csRequest;
    }

    /**
     * Each of these resolvers applies one absolute endpoint path to the given server, so backup
     * servers get the same endpoint paths as the primary.
     */
    private URI lookupURIForServer(URI server) {
        return server.resolve(LOOKUP_PATH);
    }

    private URI buildLifeLookupURIForServer(URI server) {
        return server.resolve(BL_LOOKUP_PATH);
    }

    private URI downloadURIForServer(URI server) {
        return server.resolve(DOWNLOAD_PATH);
    }

    private URI uploadURIForServer(URI server) {
        return server.resolve(UPLOAD_PATH);
    }

    private URI processDepConfigURIForServer(final URI server) {
        return server.resolve(PROCESS_DEP_CONFIG_PATH);
    }

    private URI getAnthillProjectsURIForServer(final URI server) {
        return server.resolve(GET_ANTHILL_PROJECTS_PATH);
    }

    private URI getAnthillProjectWorkflowsURIForServer(final URI server) {
        return server.resolve(GET_ANTHILL_PROJECT_WORKFLOWS_PATH);
    }

    private URI getCodestationProjectsURIForServer(final URI server) {
        return server.resolve(GET_CODESTATION_PROJECTS_PATH);
    }

    private URI getProjectDetailsURIForServer(final URI server) {
        return server.resolve(GET_PROJECT_DETAILS_PATH);
    }

    private URI getProjectBuildLivesURIForServer(final URI server) {
        return server.resolve(GET_PROJECT_BUILD_LIVES_PATH);
    }

    /**
     * Lists files under base through a FileListerBuilder. Include and exclude patterns are applied
     * only when their arrays are non-null. Directories, symlinks and permission data are added
     * according to the flags. Protected, so a subclass can change how files are gathered.
     */
    protected List<TypedFile> getFileListExcludingDigest(final File base, final String[] includes,
            final String[] excludes, final boolean includeDirsAndSymlinks, final boolean includePermissions,
            final boolean includeOwner, final boolean includeGroup)
            throws IOException {
        // fullExcludes has one slot more than excludes (counted as zero when excludes is null),
        // and its last slot holds the digest file name. For two exclude patterns it has three
        // entries; for none it has one.
        final int newLength = (excludes == null ? 0 : excludes.length) + 1;
        final String[] fullExcludes = new String[newLength];
        if (excludes != null) {
            System.arraycopy(excludes, 0, fullExcludes, 0, excludes.length);
        }
        fullExcludes[fullExcludes.length - 1] = DigestUtil.getDigestFileName();

        final FileListerBuilder builder = newFileListerBuilder(base);
        if (includes != null) {
            builder.include(includes);
        }
        if (excludes != null) {
            builder.exclude(excludes);
        }
        // The single includeDirsAndSymlinks flag turns on both directory listing and listing
        // symlinks as links rather than following them.
        if (includeDirsAndSymlinks) {
            builder.directories(FileListerBuilder.Directories.INCLUDE_ALL);
        }
        if (includeDirsAndSymlinks) {
            builder.symlinks(FileListerBuilder.Symlinks.AS_LINK);
        }
        // Permission data is gathered on a best-effort basis whenever any of permissions, owner or
        // group is requested. The metadata file written during upload relies on it.
        if (includePermissions || includeOwner || includeGroup) {
            builder.permissions(FileListerBuilder.Permissions.BEST_EFFORT);
        }

        final FileLister lister = builder.build();
        return lister.list();
    }

    /**
     * Protected factory hook, so a subclass can supply a different FileListerBuilder for a given
     * base directory.
     */
    protected FileListerBuilder newFileListerBuilder(File base) {
        return new FileListerBuilder(base);
    }

    /**
     * Always throws, for every status code including 200, which falls to the default branch.
     * Callers follow the call with an unreachable AssertionError. Which of these exceptions start
     * the backup fallback depends on whether they are ConnectException, InvalidUrlException or
     * HttpException, or subtypes of those.
     */
    protected void mapRequestErrorToException(CodestationRequest request,
            CodestationResponse response)
    throws IOException {
        switch (response.getCode()) {
            case HttpURLConnection.HTTP_UNAUTHORIZED: {
                throw new InvalidCredentialsException(response.getReason());
            }
            // A 403 becomes a plain HttpException, which every public operation catches, so it
            // causes the backup servers to be tried.
            case HttpURLConnection.HTTP_FORBIDDEN: {
                throw new HttpException(response.getCode(), response.getReason());
            }
            // A 404 is reported as a bad URL for the request's own URI. InvalidUrlException is
            // also caught by the public operations, so it too leads to the backup servers.
            case HttpURLConnection.HTTP_NOT_FOUND: {
                throw new InvalidUrlException(response.getReason(), request.getUri());
            }
            // Statuses 421 and 422 report a missing project and a missing build life as their own
            // exception types.
            case 421: {
                throw new ProjectInfoNotFoundException(response.getReason());
            }
            case 422: {
                throw new BuildLifeNotFoundException(response.getReason());
            }
            // Statuses 423 through 428 all map to InvalidParametersException, carrying only the
            // server's reason phrase.
            case 423:
            case 424:
            case 425:
            case 426:
            case 427:
            case 428: {
                throw new InvalidParametersException(response.getReason());
            }
            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                // The Codestation-Error-Detail header, when present, replaces the reason phrase as
                // the message. The full response body is passed along with it.
                final String detail = response.getHeader("Codestation-Error-Detail");
                final String message = (detail != null ? detail : response.getReason());
                throw new InternalServerErrorException(message, response.getContent());
            }
            // server rejected the client's protocol version
            case 551: {
                // Status 551 means the server refused this client's protocol version. The message
                // includes the version the server reported in its response.
                throw new CodestationVersionException(
                    "Codestation server rejected client version: "
                    + "client 2"
                    + ", server " + response.getProtocolVersion());
            }


            // Any status not listed above, for example 502 or even 200, becomes an HttpException
            // carrying its code and reason. The public operations then fall back to the backup
            // servers.
            default:
                throw new HttpException(response.getCode(), response.getReason());
        }
    }
}
