/*
 * Persists raw messages as one Java-serialized file per message id, written by way of a temp file
 * and a move so that no half-written file ever carries a message's name. restoreAllMessages reads
 * back every regular file in the directory. Files that cannot be deserialized are deleted and
 * skipped instead of failing the whole restore.
 */
package com.torrotix.air.devilfish.common;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FileSaMessageStore implements SaMessageStore {

    // ================================================================================
    // Members
    // ================================================================================

    private final File dir;

    /**
     * Constructor.
     * @param dir the directory to store messages.
     */
    public FileSaMessageStore(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("FileMessageStore directory required.");
        }

        this.dir = dir;
    }

    @Override
    public void storeMessage(SaRawMsg message) throws IOException {
        // Storing a message whose id is already stored replaces that message's file.
        File file = getMessageFile(message);
        File tempFile = getTempMessageFile();

        try {
            ObjectOutputStream outStream = new ObjectOutputStream(IO.openOutput(tempFile));
            try {
                outStream.writeObject(message);
            }
            finally {
                outStream.close();
            }

            IO.move(tempFile, file);
        }
        catch (IOException e) {
            // Both files are removed on failure, so a failed store also discards any earlier copy
            // stored under the same id.
            if (tempFile != null) {
                tempFile.delete();
            }
            if (file != null) {
                file.delete();
            }

            throw e;
        }
    }

    @Override
    public void deleteMessage(SaRawMsg message) throws IOException {
        File file = getMessageFile(message);
        IO.delete(file);
    }

    @Override
    public List<SaRawMsg> restoreAllMessages() throws IOException {
        List<SaRawMsg> messageList = new ArrayList<SaRawMsg>();

        // listFiles returns null when the directory does not exist or is not a directory, which
        // yields an empty list.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Every regular file is read, whatever its name prefix. Subdirectories are
                // skipped.
                if (file.isFile() && file.exists()) {
                    SaRawMsg message = restoreMessage(file);
                    if (message != null) {
                        messageList.add(message);
                    }
                }
            }
        }

        return messageList;
    }

    /**
     * Returns the deserialized message, or null after deleting the file when opening, reading or
     * casting fails. A failure while closing still propagates.
     */
    protected SaRawMsg restoreMessage(File file) throws IOException {
        InputStream rawStream = null;
        ObjectInputStream objStream = null;
        try {
            rawStream = IO.openInput(file);
            objStream = new ObjectInputStream(rawStream);
            SaRawMsg message = (SaRawMsg) objStream.readObject();
            return message;
        }
        catch (Exception e) {
            // an unreadable message file is deleted and skipped
            IO.delete(file);
            return null;
        }
        finally {
            // Closing the object stream also closes the raw stream beneath it, so the raw stream
            // is closed only when the object stream was never created.
            if (objStream != null) {
                objStream.close();
            }
            else if (rawStream != null) {
                rawStream.close();
            }
        }
    }

    /**
     * Turns the checked NoSuchAlgorithmException into an IOException, so callers deal with a
     * single exception type.
     */
    protected MessageDigest getMessageDigest() throws IOException {
        try {
            return MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    protected File getTempMessageFile() {
        dir.mkdirs();
        return new File(dir, "msg-tmp-" + UUID.randomUUID());
    }
    
    protected File getMessageFile(SaRawMsg message) throws IOException {
        dir.mkdirs();
        // The file name comes only from the message id, so it is the same for a store and a later
        // delete of the same message.
        return new File(dir, "msg-" + message.getId().toString());
    }
}
