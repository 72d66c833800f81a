/*
 * Persists dialogues as one Java-serialized file per dialogue id in a single directory, and reads
 * them back. Writes go to a randomly named temp file that is then moved onto the dialogue's file,
 * so a failed write never leaves a half-written dialogue under its real name. Every store, delete
 * and load reports start and finish to the per-call perf tracer. On each successful store or load,
 * the store sets itself back on the dialogue, because that reference is not serialized.
 */
package com.torrotix.air.devilfish.common;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

public class FileSaDialogueStore extends BaseSaDialogueStore {
    private static final Logger log = Logger.getLogger(FileSaDialogueStore.class);

    /**
     * System property whose value is read once, in the constructor, so changing it later has no
     * effect on a store that already exists.
     */
    private static final String KEEP_UNREADABLE_FILES_KEY =
        FileSaDialogueStore.class.getName() + ".keepUnreadableFiles";
    private static final String KEEP_UNREADABLE_FILES_DEFAULT = "false";

    // ================================================================================
    // Members
    // ================================================================================

    private final File dir;
    /**
     * When true, files that fail to deserialize are left on disk instead of being deleted.
     */
    private final boolean keepUnreadableFiles;

    public FileSaDialogueStore(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("FileDialogueStore directory required.");
        }

        this.dir = dir;

        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // misspelled value means unreadable files are deleted.
        keepUnreadableFiles = Boolean.parseBoolean(
            System.getProperty(KEEP_UNREADABLE_FILES_KEY, KEEP_UNREADABLE_FILES_DEFAULT));
    }

    @Override
    public void storeDialogue(SaDialogue dialogue) throws IOException {
        // Transient dialogues are never written to disk and are not given this store as their
        // store.
        if (!dialogue.isTransientDialogue()) {
            if (log.isTraceEnabled()) {
                log.trace("Storing dialogue: " + dialogue.getDialogueId());
            }

            DevilfishPerfTracer tracer = DevilfishPerfTracerLookup.get();
            tracer.willSaveDialogue(dialogue.getDialogueId());

            File file = getDialogueFile(dialogue.getDialogueId());
            // A fresh temp name is used on every call, so concurrent stores of the same dialogue
            // never write to the same temp file.
            File temp = getTempFile();

            try {
                ObjectOutputStream out = new ObjectOutputStream(IO.openOutput(temp));
                try {
                    out.writeObject(dialogue);
                }
                finally {
                    out.close();
                }
                // The move happens only after the stream is closed, so the target file is replaced
                // only by a fully written copy.
                IO.move(temp, file);
            }
            catch (IOException ex) {
                temp.delete();
                // On any I/O failure the dialogue's existing file is deleted as well as the temp
                // file, so a later getDialogue returns null rather than the previous state.
                file.delete();
                throw ex;
            }

            tracer.didSaveDialogue(dialogue.getDialogueId());

            dialogue.setDialogueStore(this);
        }
        else {
            if (log.isTraceEnabled()) {
                log.trace("Not storing transient dialogue: " + dialogue.getDialogueId());
            }
        }
    }

    @Override
    public void removeDialogue(UUID dialogueId) throws IOException {
        DevilfishPerfTracer tracer = DevilfishPerfTracerLookup.get();

        tracer.willDeleteDialogue(dialogueId);

        File file = getDialogueFile(dialogueId);

        if (log.isTraceEnabled()) {
            log.trace("Deleting dialogue: " + dialogueId);
            log.trace("Found file: " + file.getAbsolutePath() + ". Exists? " + file.exists());
        }

        // A missing file is not an error: delete simply returns false, which is logged at trace
        // level only.
        boolean deleteResult = file.delete();

        if (log.isTraceEnabled()) {
            log.trace("Deleted: " + deleteResult);
        }

        tracer.didDeleteDialogue(dialogueId);
    }

    @Override
    public SaDialogue getDialogue(UUID dialogueId) throws IOException {
        DevilfishPerfTracer tracer = DevilfishPerfTracerLookup.get();
        tracer.willLoadDialogue(dialogueId);

        // Stays null when no file exists for the id, and that null is what the method returns.
        SaDialogue dialogue = null;

        File file = getDialogueFile(dialogueId);
        try {
            InputStream raw = IO.openInput(file);
            ObjectInputStream in;
            try {
                in = new ObjectInputStream(raw);
            }
            catch (IOException e) {
                // Closes the raw stream by hand because no ObjectInputStream exists yet to close
                // it, for example when the stream header is bad.
                raw.close();
                throw e;
            }
            try {
                dialogue = (SaDialogue) in.readObject();
                dialogue.setDialogueStore(this);
            }
            finally {
                in.close();
            }
        }
        catch (FileNotFoundException e) {
            // A FileNotFoundException for a file that does not exist means nothing is stored under
            // this id, so it is swallowed and null is returned; if the file exists, the error is
            // passed on.
            if (file.exists()) {
                throw e;
            }
        }
        catch (Exception e) {
            // Any other failure, such as a bad stream or a ClassCastException when the object is
            // not an SaDialogue, deletes the file unless keepUnreadableFiles is set. Checked
            // non-I/O failures are wrapped in an IOException.
            removeUnreadableFile(file);
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            else {
                throw new IOException(e);
            }
        }

        // Reached only on success or when no file exists; a thrown exception skips the
        // finished-load trace event.
        tracer.didLoadDialogue(dialogueId);

        return dialogue;
    }

    // ================================================================================
    // Non-public
    // ================================================================================

    protected File getDialogueFile(UUID dialogueId) {
        if (dialogueId == null) {
            throw new IllegalArgumentException("Unable to store a dialogue without a id.");
        }

        // Creates the directory on demand, so callers never need to prepare it. The result is not
        // checked, and a missing directory shows up later as an I/O error.
        dir.mkdirs();

        return new File(dir, "dlg-" + dialogueId);
    }

    private File getTempFile() {
        dir.mkdirs();

        // The "tmp-dlg-" prefix keeps temp files from ever matching a "dlg-" dialogue file name.
        return new File(dir, "tmp-dlg-" + UUID.randomUUID());
    }

    /**
     * Removes the given file, which could not be read.  This has no effect when
     * the property {@value #KEEP_UNREADABLE_FILES_KEY} is true.  The default
     * value is false.
     */
    private void removeUnreadableFile(File file) {
        if (!keepUnreadableFiles) {
            file.delete();
            // Success is judged by whether the file still exists afterwards, not by the return
            // value of delete.
            if (!file.exists()) {
                log.warn("Removed unreadable dialogue file: " + file.getAbsolutePath());
            }
            else {
                log.warn("Unnable to remove unreadable dialogue file: " + file.getAbsolutePath());
            }
        }
    }
}
