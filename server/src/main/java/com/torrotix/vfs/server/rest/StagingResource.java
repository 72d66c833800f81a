/*
 * Exposes the upload path as REST calls: opening a staging directory starts a FileStoreTransaction
 * kept in a static cache under a random UUID, file uploads add content to that transaction, and a
 * commit or delete removes it from the cache before using it. Because the cache is static, every
 * resource instance sees the same staging directories. A daemon timer started by startReaper
 * passes an idle cutoff to the cache once a minute. Unknown or malformed ids answer 404, and other
 * failures answer 500.
 */
package com.torrotix.vfs.server.rest;

import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.FileStoreTransaction;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Uploads into the artifact store. POST /staging opens a staging directory and answers its id;
 * PUT /staging/{id}/{path} stages the request body as the file at path and answers its content
 * hash; POST /staging/{id} with a JSON change set ({@code repositoryId}, {@code committer},
 * {@code comment} and {@code entries} in the PathEntry JSON form) commits the staged files with
 * those entries and answers the change set's hash; DELETE /staging/{id} drops the staging
 * directory. Staging directories idle for an hour are forgotten.
 */
@Path("/staging")
public class StagingResource {

    private static final Logger log = Logger.getLogger(StagingResource.class);
    /**
     * One hour.
     */
    private static final long MAX_IDLE_MILLIS = 60L * 60L * 1000L;
    /**
     * The cache is checked once a minute, so an idle entry may outlive the hour by up to a minute.
     */
    private static final long REAP_PERIOD_MILLIS = 60L * 1000L;

    /**
     * Static so that staging ids created on one request are found by later requests, whatever
     * resource instance serves them.
     */
    private static final ExpiringTransactionCache transactions = new ExpiringTransactionCache();
    /**
     * Assigned only inside the synchronized startReaper, which creates at most one timer.
     */
    private static Timer reaper;

    /**
     * Starts the daemon thread that forgets idle staging directories, once.
     */
    public static synchronized void startReaper() {
        if (reaper == null) {
            // A daemon thread, so it does not keep the JVM running.
            reaper = new Timer("VFS staging reaper", true);
            reaper.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cutoff is now minus one hour: at now = 7,200,000 ms, entries older than
                    // 3,600,000 ms are expired.
                    transactions.expireOlderThan(System.currentTimeMillis() - MAX_IDLE_MILLIS);
                }
            }, REAP_PERIOD_MILLIS, REAP_PERIOD_MILLIS);
        }
    }

    @Context ServletContext context;

    @POST
    @Produces("text/plain")
    public Response createStagingDirectory() {
        try {
            // The store is looked up in the servlet context under its class name.
            FileStore fileStore = (FileStore) context.getAttribute(FileStore.class.getName());
            UUID id = UUID.randomUUID();
            // The transaction's staging directory is created before the id is answered, so any id
            // a client receives is already usable.
            transactions.put(id, fileStore.beginTransaction());
            return ResourceHelper.createOkResponse(id.toString());
        }
        catch (Exception e) {
            log.error("Failure creating a staging directory", e);
            return ResourceHelper.createInternalErrorResponse(e);
        }
    }

    @PUT
    @Path("/{id}/{path: .+}")
    @Consumes("application/octet-stream")
    @Produces("text/plain")
    public Response stageFile(@PathParam("id") String id, @PathParam("path") String path, InputStream content) {
        FileStoreTransaction transaction;
        try {
            // get rather than remove, so any number of files can be staged under one id.
            transaction = transactions.get(UUID.fromString(id));
        }
        catch (IllegalArgumentException e) {
            // A malformed UUID answers 404, like an id that is not in the cache.
            return ResourceHelper.createNotFoundResponse();
        }
        if (transaction == null) {
            return ResourceHelper.createNotFoundResponse();
        }
        try {
            // The answer is the string form of whatever stageFileContent returns.
            return ResourceHelper.createOkResponse(
                    transaction.getStagingDirectory().stageFileContent(path, content).toString());
        }
        catch (Exception e) {
            log.error("Failure staging " + path, e);
            return ResourceHelper.createInternalErrorResponse(e);
        }
    }

    @POST
    @Path("/{id}")
    @Consumes("application/json")
    @Produces("text/plain")
    public Response commit(@PathParam("id") String id, String changeSetText) {
        FileStoreTransaction transaction;
        try {
            // Removed at once, so a second commit or a delete on the same id gets 404 and only
            // this request holds the transaction.
            transaction = transactions.remove(UUID.fromString(id));
        }
        catch (IllegalArgumentException e) {
            return ResourceHelper.createNotFoundResponse();
        }
        if (transaction == null) {
            return ResourceHelper.createNotFoundResponse();
        }
        try {
            // Malformed JSON or a missing `entries` or `repositoryId` throws into the catch below,
            // which cancels the transaction.
            JSONObject json = new JSONObject(changeSetText);
            JSONArray jsonEntries = json.getJSONArray("entries");
            PathEntry[] entries = new PathEntry[jsonEntries.length()];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = PathEntry.fromJSON(jsonEntries.getJSONObject(i));
            }
            RepositoryFactory repositoryFactory =
                (RepositoryFactory) context.getAttribute(RepositoryFactory.class.getName());
            // An unknown repository throws IOException here and answers 500, not 404.
            Repository repository = repositoryFactory.getRepository(UUID.fromString(json.getString("repositoryId")));
            try {
                // A missing committer or comment becomes an empty string.
                ChangeSet changeSet = repository.commitChangeSet(json.optString("committer", ""),
                        json.optString("comment", ""), entries, transaction);
                return ResourceHelper.createOkResponse(changeSet.getHash().toString());
            }
            finally {
                repository.close();
            }
        }
        catch (Exception e) {
            log.error("Failure committing staging directory " + id, e);
            try {
                // The transaction is no longer in the cache, so this cancel is what discards its
                // staging directory; a failure here is only logged, so the original error is still
                // the one answered.
                transaction.cancel();
            }
            catch (Exception ce) {
                log.warn("Failure removing staging directory " + id, ce);
            }
            return ResourceHelper.createInternalErrorResponse(e);
        }
    }

    @DELETE
    @Path("/{id}")
    public Response deleteStagingDirectory(@PathParam("id") String id) {
        FileStoreTransaction transaction;
        try {
            // Removed before cancelling, so the id is gone even if cancel fails.
            transaction = transactions.remove(UUID.fromString(id));
        }
        catch (IllegalArgumentException e) {
            return ResourceHelper.createNotFoundResponse();
        }
        if (transaction == null) {
            return ResourceHelper.createNotFoundResponse();
        }
        try {
            transaction.cancel();
            return ResourceHelper.createOkResponse();
        }
        catch (Exception e) {
            log.error("Failure removing staging directory " + id, e);
            return ResourceHelper.createInternalErrorResponse(e);
        }
    }
}
