package com.torrotix.vfs.client;

import com.torrotix.integration.origami.commons.fileutils.filelister.FileType;
import com.torrotix.integration.origami.commons.util.FilePatternFileFilter;
import com.torrotix.vfs.client.cache.Cache;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientRepository;
import com.torrotix.vfs.common.FileTransferCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Talks to a server's file service, which answers under {@code <url>/vfs}:
 * {@code GET repositories/{id}} and {@code GET repositories/{id}/change-sets/{id|latest}} (JSON,
 * 404 when missing), {@code POST staging} (answers the new staging id as text),
 * {@code PUT staging/{id}/{path}} (the file's bytes), {@code POST staging/{id}} (the change set
 * JSON; answers the new change set id), {@code DELETE staging/{id}} and {@code POST files} (a JSON
 * array of hashes; answers their contents framed by {@link FileTransferCodec}). Every request
 * carries the headers set on this client; server certificates are checked against the default trust store.
 */
public class Client {
    private static final String V1_TYPE = "application/x-torrotix.vfs.v1";

    private final String url;
    private final CloseableHttpClient httpClient;
    private final Map<String, String> headers = new HashMap<String, String>();
    private Cache cache;
    private boolean setFileExecuteBitsOnly;
    private boolean setPermissions;

    public Client(String url) {
        this(url, null, -1);
    }

    public Client(String url, String proxyHost, int proxyPort) {
        this.url = url.replaceAll("/+$", "") + "/vfs";
        HttpClientBuilder builder = HttpClients.custom();
        if (proxyHost != null) {
            builder.setProxy(new HttpHost(proxyHost, proxyPort));
        }
        try {
            builder.setSSLContext(SSLContexts.custom().build());
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        this.httpClient = builder.build();
    }

    public void setRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sends the credentials with every request rather than waiting for a challenge.
     */
    public void setBasicAuthCredentials(String username, String password) {
        byte[] pair = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
        headers.put("Authorization", "Basic " + Base64.encodeBase64String(pair));
    }

    public void setCache(Cache cache) {
        this.cache = cache;
    }

    /**
     * Downloaded files get only the execute bits of their recorded mode.
     */
    public void setSetFileExecuteBitsOnly(boolean setFileExecuteBitsOnly) {
        this.setFileExecuteBitsOnly = setFileExecuteBitsOnly;
    }

    /**
     * Downloaded files get their recorded mode.
     */
    public void setSetPermissions(boolean setPermissions) {
        this.setPermissions = setPermissions;
    }

    /**
     * Sends any request with this client's headers; the caller releases the connection.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        return httpClient.execute(request);
    }

    /**
     * @return the repository, or null when the server has none with this id
     */
    public ClientRepository getRepository(String repositoryId) throws IOException {
        JSONObject json = getJSON(path("repositories", repositoryId));
        try {
            return json == null ? null : ClientRepository.fromJSON(json);
        }
        catch (JSONException e) {
            throw new IOException("Unreadable repository " + repositoryId + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the change set, or null when the repository has none with this id
     */
    public ClientChangeSet getChangeSet(String repositoryId, String changeSetId) throws IOException {
        JSONObject json = getJSON(path("repositories", repositoryId, "change-sets", changeSetId));
        try {
            return json == null ? null : ClientChangeSet.fromJSON(json);
        }
        catch (JSONException e) {
            throw new IOException("Unreadable change set " + changeSetId + ": " + e.getMessage(), e);
        }
    }

    public ClientChangeSet getLatestChangeSet(String repositoryId) throws IOException {
        return getChangeSet(repositoryId, "latest");
    }

    /**
     * @return the id of a new staging directory, where files wait for their commit
     */
    public String createStagingDirectory() throws IOException {
        return send(new HttpPost(path("staging")), -1);
    }

    public void addFileToStagingDirectory(String stageId, String path, File file) throws IOException {
        addFileToStagingDirectory(stageId, path, file, -1);
    }

    /**
     * @param requestTimeout milliseconds, or -1 for none
     */
    public void addFileToStagingDirectory(String stageId, String path, File file, int requestTimeout)
    throws IOException {
        HttpPut put = new HttpPut(path("staging", stageId, path));
        put.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
        send(put, requestTimeout);
    }

    public String commitStagingDirectory(String stageId, ClientChangeSet changeSet) throws IOException {
        return commitStagingDirectory(stageId, changeSet, -1);
    }

    /**
     * Commits the staged files as the given change set of its repository.
     *
     * @return the id of the new change set
     */
    public String commitStagingDirectory(String stageId, ClientChangeSet changeSet, int requestTimeout)
    throws IOException {
        HttpPost post = new HttpPost(path("staging", stageId));
        try {
            post.setEntity(new StringEntity(changeSet.toJSON().toString(), ContentType.APPLICATION_JSON));
        }
        catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        return send(post, requestTimeout);
    }

    public void deleteStagingDirectory(String stageId) throws IOException {
        deleteStagingDirectory(stageId, -1);
    }

    public void deleteStagingDirectory(String stageId, int requestTimeout) throws IOException {
        send(new HttpDelete(path("staging", stageId)), requestTimeout);
    }

    /**
     * Writes the latest change set of a repository under {@code destination}: the entries under
     * {@code pathPrefix} (all when null) without that prefix, matching the patterns (all when
     * null). Contents come from the cache, else in one request from the server.
     *
     * @return the files and links written
     */
    public List<File> downloadLatestChangeSetFilesRemovingPrefix(String repositoryId,
            File destination, String[] includes, String[] excludes, String pathPrefix)
    throws IOException {
        if (getRepository(repositoryId) == null) {
            throw new IOException("Repository " + repositoryId + " not found");
        }
        List<File> files = new ArrayList<File>();
        ClientChangeSet changeSet = getLatestChangeSet(repositoryId);
        if (changeSet == null) {
            return files;
        }
        String prefix = pathPrefix == null ? "" : pathPrefix.endsWith("/") ? pathPrefix : pathPrefix + "/";
        List<String> none = Collections.emptyList();
        FilePatternFileFilter filter = new FilePatternFileFilter(destination,
                includes == null ? none : Arrays.asList(includes), excludes == null ? none : Arrays.asList(excludes));
        Map<File, ClientPathEntry> toFetch = new LinkedHashMap<File, ClientPathEntry>();
        File root = destination.getCanonicalFile();
        for (ClientPathEntry entry : changeSet.getEntries()) {
            String path = entry.getPath();
            if (!path.startsWith(prefix) || path.length() == prefix.length()) {
                continue;
            }
            File file = new File(destination, path.substring(prefix.length()));
            checkInside(root, file);
            if (!filter.accept(file)) {
                continue;
            }
            if (FileType.DIRECTORY.equals(entry.getType())) {
                Files.createDirectories(file.toPath());
                continue;
            }
            Files.createDirectories(file.getParentFile().toPath());
            files.add(file);
            if (FileType.SYMLINK.equals(entry.getType())) {
                checkInside(root, file.getParentFile().toPath().resolve(entry.getLinkPath()).toFile());
                Files.deleteIfExists(file.toPath());
                Files.createSymbolicLink(file.toPath(), Paths.get(entry.getLinkPath()));
                continue;
            }
            File cached = cache == null ? null : cache.get(entry.getContentHash());
            if (cached != null) {
                Files.copy(cached.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                finish(file, entry);
            }
            else {
                toFetch.put(file, entry);
            }
        }
        fetch(toFetch);
        return files;
    }

    private static void checkInside(File root, File file) throws IOException {
        if (!file.getCanonicalFile().toPath().startsWith(root.toPath())) {
            throw new IOException(file + " lies outside " + root);
        }
    }

    private void fetch(Map<File, ClientPathEntry> toFetch) throws IOException {
        if (toFetch.isEmpty()) {
            return;
        }
        JSONArray hashes = new JSONArray();
        for (ClientPathEntry entry : toFetch.values()) {
            hashes.put(entry.getContentHash().toString());
        }
        HttpPost post = new HttpPost(path("files"));
        post.setHeader("Accept", V1_TYPE);
        post.setEntity(new StringEntity(hashes.toString(), ContentType.APPLICATION_JSON));
        try {
            InputStream in = call(post, -1).getEntity().getContent();
            FileTransferCodec codec = new FileTransferCodec();
            for (Map.Entry<File, ClientPathEntry> wanted : toFetch.entrySet()) {
                OutputStream out = new FileOutputStream(wanted.getKey());
                try {
                    if (codec.decode(in, out) < 0) {
                        throw new IOException("The server has no content for " + wanted.getValue().getPath());
                    }
                }
                finally {
                    out.close();
                }
                if (cache != null) {
                    cache.put(wanted.getValue().getContentHash(), wanted.getKey());
                }
                finish(wanted.getKey(), wanted.getValue());
            }
        }
        finally {
            post.releaseConnection();
        }
    }

    /**
     * Gives a downloaded file its recorded time and, as asked, its mode or execute bits.
     */
    private void finish(File file, ClientPathEntry entry) throws IOException {
        if (entry.getLastModified() > 0) {
            file.setLastModified(entry.getLastModified());
        }
        Integer mode = entry.getMode();
        if (mode != null && setPermissions) {
            Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
            for (PosixFilePermission permission : PosixFilePermission.values()) {
                if ((mode & (0400 >> permission.ordinal())) != 0) {
                    permissions.add(permission);
                }
            }
            Files.setPosixFilePermissions(file.toPath(), permissions);
        }
        else if (mode != null && setFileExecuteBitsOnly && (mode & 0111) != 0) {
            file.setExecutable(true, (mode & 011) == 0);
        }
    }

    private JSONObject getJSON(String location) throws IOException {
        String body = send(new HttpGet(location), -1);
        try {
            return body == null ? null : new JSONObject(body);
        }
        catch (JSONException e) {
            throw new IOException("Unreadable answer from " + location + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the answer's text, or null for a GET answered 404
     */
    private String send(HttpRequestBase request, int requestTimeout) throws IOException {
        try {
            HttpResponse response = call(request, requestTimeout);
            return response == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8).trim();
        }
        finally {
            request.releaseConnection();
        }
    }

    /**
     * @return the response, null for a GET answered 404
     * @throws IOException carrying the server's text for any other answer but 2xx
     */
    private HttpResponse call(HttpRequestBase request, int requestTimeout) throws IOException {
        if (requestTimeout > 0) {
            request.setConfig(RequestConfig.custom().setConnectTimeout(requestTimeout)
                    .setSocketTimeout(requestTimeout).build());
        }
        HttpResponse response = execute(request);
        int code = response.getStatusLine().getStatusCode();
        if (code == 404 && "GET".equals(request.getMethod())) {
            return null;
        }
        if (code < 200 || code >= 300) {
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            throw new IOException(request.getMethod() + " " + request.getURI() + " answered "
                    + response.getStatusLine() + ": " + text);
        }
        return response;
    }

    /**
     * The service URL with each segment encoded; a segment may hold several levels split by "/".
     */
    private String path(String... segments) throws IOException {
        StringBuilder result = new StringBuilder(url);
        for (String segment : segments) {
            for (String part : String.valueOf(segment).split("/")) {
                result.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            }
        }
        return result.toString();
    }
}
