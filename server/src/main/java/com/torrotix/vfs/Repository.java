/*
 * Keeps one repository's history as files in its directory: each change set is stored as JSON
 * named by the SHA-256 digest of that JSON, and a `latest` file holds the newest change set's
 * hash, which also becomes the next commit's parent. Reads and writes of change sets synchronize
 * on a lock the factory keeps per repository id, so several Repository objects opened for the same
 * id never interleave. A commit runs in this order: store the transaction's content, check every
 * entry's content, write the change set, add content references, move `latest`, then update the
 * optional index. Each public call except getId fails once close has been called.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStoreTransaction;
import com.torrotix.vfs.store.TransactionException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A versioned tree of files: its directory holds each change set as {@code <hash>.json} and the
 * hash of the latest one in {@code latest}. Obtained from the RepositoryFactory and closed after
 * use.
 */
public class Repository {

    private static final Logger log = Logger.getLogger(Repository.class);
    private static final String LATEST = "latest";
    /**
     * Used both to name change set files and to pick them out of the directory when deleting.
     */
    private static final String SUFFIX = ".json";

    private final RepositoryFactory factory;
    private final UUID id;
    private final File directory;
    /**
     * Volatile so that a close on one thread is seen by checkOpen on others; it marks only this
     * object, not other objects for the same id.
     */
    private volatile boolean closed = false;

    /**
     * Package-private; objects come from RepositoryFactory, which supplies the shared lock, store,
     * tracker and index.
     */
    Repository(RepositoryFactory factory, UUID id, File directory) {
        this.factory = factory;
        this.id = id;
        this.directory = directory;
    }

    public UUID getId() {
        return id;
    }

    /**
     * @return the change set committed last, or null when there is none.
     */
    public ChangeSet getLatestChangeSet() {
        checkOpen();
        // The commit path holds this same monitor while it writes, so `latest` and the change set
        // it names are read as one consistent pair.
        synchronized (factory.getLock(id)) {
            try {
                File latest = new File(directory, LATEST);
                if (!latest.isFile()) {
                    return null;
                }
                // Trimmed so stray whitespace or a trailing newline does not become part of the
                // file name that read builds from the value.
                String value = FileUtils.readFileToString(latest, "UTF-8").trim();
                return read(new Hash(StorageConstants.DEFAULT_ALGORITHM, value, StorageConstants.DEFAULT_ENCODING));
            }
            catch (IOException e) {
                // The method declares no checked exceptions, so a missing or unreadable file
                // reaches callers as UncheckedIOException.
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * @return the change set with this hash, or null when the repository has none.
     */
    public ChangeSet getChangeSetByHash(Hash hash) {
        checkOpen();
        synchronized (factory.getLock(id)) {
            try {
                // The existence check lets an unknown hash give null, where read alone would throw
                // on the missing file.
                return new File(directory, hash.getValue() + SUFFIX).isFile() ? read(hash) : null;
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Brings the transaction's content into the file store and records a new latest change set
     * holding exactly the given entries, whose content must then be in the store.
     */
    public ChangeSet commitChangeSet(String committer, String comment, PathEntry[] entries,
            FileStoreTransaction transaction)
    throws IOException, TransactionException {
        checkOpen();
        synchronized (factory.getLock(id)) {
            // The transaction is committed first so its staged content is in the store before the
            // check below; if commit throws, nothing in this repository is written.
            transaction.commit();
            for (PathEntry entry : entries) {
                // Entries with a null content hash carry no content and are not checked, here or
                // in the reference counting below.
                if (entry.getContentHash() != null && !factory.getFileStore().getFile(entry.getContentHash()).isFile()) {
                    throw new IOException("The file store has no content " + entry.getContentHash() + " for " + entry.getPath());
                }
            }
            // Java monitors are reentrant, so this call takes the lock already held; on the first
            // commit it returns null and the parent stays null.
            ChangeSet latest = getLatestChangeSet();
            String parent = latest == null ? null : latest.getHash().getValue();
            long now = System.currentTimeMillis();
            byte[] text;
            try {
                // Serialized with a null hash because the hash is computed from this very text and
                // cannot be part of it.
                text = new ChangeSet(null, parent, committer, comment, now, entries).toJSON().toString()
                        .getBytes("UTF-8");
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            Hash hash = digest(text);
            // Written before `latest` moves, so `latest` never names a change set file that is not
            // there yet.
            writeAtomically(new File(directory, hash.getValue() + SUFFIX), text);
            for (PathEntry entry : entries) {
                if (entry.getContentHash() != null) {
                    // One reference per entry, not per distinct content: two entries with the same
                    // content add two, which deleteAllChangeSets later releases one entry at a
                    // time.
                    factory.getHashReferenceTracker().addReference(entry.getContentHash());
                }
            }
            // Moving `latest` is the step that makes the change set the current one.
            writeAtomically(new File(directory, LATEST), hash.getValue().getBytes("UTF-8"));
            ChangeSet result = new ChangeSet(hash, parent, committer, comment, now, entries);
            if (factory.getIndexService() != null) {
                factory.getIndexService().indexChangeSet(id, result);
            }
            if (log.isDebugEnabled()) {
                log.debug("Committed change set " + hash + " with " + entries.length + " entries to repository " + id);
            }
            return result;
        }
    }

    /**
     * Removes every change set, releasing the content they refer to.
     */
    public void deleteAllChangeSets() throws IOException {
        checkOpen();
        synchronized (factory.getLock(id)) {
            // Removed first, so getLatestChangeSet answers null from here on.
            new File(directory, LATEST).delete();
            // listFiles gives null when the directory cannot be listed; the loop condition then
            // ends the loop without iterating.
            File[] files = directory.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                String name = files[i].getName();
                // Temporary files such as `<hash>.json.tmp` and `latest.tmp` end in `.tmp`, so
                // they are not read as change sets.
                if (name.endsWith(SUFFIX)) {
                    // Strips the suffix to get the hash value: `ab12.json` becomes `ab12`.
                    ChangeSet changeSet = read(new Hash(StorageConstants.DEFAULT_ALGORITHM,
                            name.substring(0, name.length() - SUFFIX.length()), StorageConstants.DEFAULT_ENCODING));
                    for (PathEntry entry : changeSet.getEntries()) {
                        if (entry.getContentHash() != null) {
                            // Goes through the factory, so listeners hear of any content whose
                            // count drops to zero.
                            factory.releaseReference(entry.getContentHash());
                        }
                    }
                    // The file is deleted only after its references are released; if read throws,
                    // the loop stops and the earlier files are already gone.
                    files[i].delete();
                }
            }
            if (factory.getIndexService() != null) {
                factory.getIndexService().deleteRepository(id);
            }
        }
    }

    /**
     * Ends the use of this repository object; later calls on it fail.
     */
    public void close() {
        // Only sets the flag; it takes no lock and frees nothing.
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Repository " + id + " is closed");
        }
    }

    /**
     * Takes no lock itself; the public callers call it while holding the repository lock.
     */
    private ChangeSet read(Hash hash) throws IOException {
        try {
            String text = FileUtils.readFileToString(new File(directory, hash.getValue() + SUFFIX), "UTF-8");
            // The hash is passed in because the stored text does not contain it.
            return ChangeSet.fromJSON(hash, new JSONObject(text));
        }
        catch (JSONException e) {
            throw new IOException("Invalid change set " + hash + " in repository " + id, e);
        }
    }

    /**
     * A new MessageDigest is made on each call because instances keep state and are not shared.
     */
    private static Hash digest(byte[] text) {
        try {
            MessageDigest digest = MessageDigest.getInstance(StorageConstants.DEFAULT_ALGORITHM);
            return new Hash(StorageConstants.DEFAULT_ALGORITHM, digest.digest(text));
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static void writeAtomically(File file, byte[] content) throws IOException {
        // The temporary file sits beside the target so the rename stays within one directory; a
        // fixed name works because the repository lock admits one writer at a time.
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        FileUtils.writeByteArrayToFile(temp, content);
        // renameTo can fail while the target exists on some platforms, so the target is deleted
        // and the rename is tried once more; in between, the file is briefly absent.
        if (!temp.renameTo(file)) {
            file.delete();
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        }
    }
}
