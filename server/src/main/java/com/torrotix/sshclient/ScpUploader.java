package com.torrotix.sshclient;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Class to upload files to a directory over SSH using scp.
 */
public class ScpUploader
implements Closeable {
    private final static Logger log = Logger.getLogger(ScpUploader.class);

    private final Session session;
    private final String scpPath;
    private final String directoryName;
    private final int directoryPermissions;
    private ChannelExec channel;
    private OutputStream out;
    private InputStream in;

    /**
     * Creates a new uploader.
     *
     * @see #ScpUploader(Session, String, String, int)
     */
    public ScpUploader(Session session, String directoryName, int directoryPermissions)
    throws IOException {
        this(session, "scp", directoryName, directoryPermissions);
    }

    /**
     * Creates a new uploader.
     *
     * @param session            the SSH session
     * @param scpPath            the path to scp
     * @param directoryName      the name of the upload directory
     * @param directoryPermissions the permissions for the directory
     *
     * @throws IOException on SSH failure
     */
    public ScpUploader(Session session, String scpPath, String directoryName, int directoryPermissions)
    throws IOException {
        Check.nonNull(session, "session");
        Check.nonBlank(scpPath, "scpPath");
        Check.nonNull(directoryName, "directoryName");
        checkPermissions(directoryPermissions, "directoryPermissions");

        if (directoryName.length() == 0) {
            directoryName = ".";
        }
        if (directoryName.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("directory contains \\n");
        }

        this.session = session;
        this.scpPath = scpPath.trim();
        this.directoryName = directoryName;
        this.directoryPermissions = directoryPermissions;

        synchronized (this) {
            startUpload();
        }
    }

    /**
     * Uploads a file.
     *
     * @param fileName the name of the file to upload
     * @param data     the data to upload
     * @param permissions the permissions to set on the file
     *
     * @see #upload(String, int, byte[], int, int)
     */
    public synchronized void upload(String fileName, int permissions, byte[] data)
    throws IOException {
        checkFileName(fileName);
        checkPermissions(permissions, "permissions");
        Check.nonNull(data, "data");

        upload(
            fileName,
            permissions,
            data,
            0,
            data.length);
    }

    /**
     * Uploads a file.
     *
     * @param fileName the name of the file to upload
     * @param permissions the permissions to set on the file
     * @param data     the data to upload
     * @param offset   the offset of the data
     * @param length   the length of the data
     */
    public synchronized void upload(String fileName, int permissions, byte[] data, int offset, int length)
    throws IOException {
        checkFileName(fileName);
        checkPermissions(permissions, "permissions");
        Check.nonNull(data, "data");
        Check.indexRange(data.length, offset, length);

        InputStream dataIn = new ByteArrayInputStream(data, offset, length);
        int dataLength = length;
        upload(fileName, permissions, dataIn, dataLength);
    }

    /**
     * Uploads a file.
     *
     * @param fileName the name of the file to upload
     * @param permissions the permissions to set on the file
     * @param file     the data to upload
     */
    public synchronized void upload(String fileName, int permissions, File file)
    throws IOException {
        checkFileName(fileName);
        checkPermissions(permissions, "permissions");
        Check.nonNull(file, "file");

        boolean exceptionInProgress = true;
        InputStream dataIn = new FileInputStream(file);
        try {
            long dataLength = file.length();
            upload(fileName, permissions, dataIn, dataLength);
            exceptionInProgress = false;
        }
        finally {
            IO.closeSafely(dataIn, exceptionInProgress);
        }
    }

    /**
     * Uploads a file.
     *
     * @param fileName the name of the file to upload
     * @param permissions the permissions to set on the file
     * @param file     the file holding the data to upload
     * @param offset   the offset of the data
     * @param length   the length of the data
     */
    public synchronized void upload(String fileName, int permissions, File file, long offset, long length)
    throws IOException {
        checkFileName(fileName);
        checkPermissions(permissions, "permissions");
        Check.nonNull(file, "file");
        Check.indexRange(file.length(), offset, length);

        boolean exceptionInProgress = true;
        FileInputStream dataIn = new FileInputStream(file);
        try {
            dataIn.getChannel().position(offset);
            upload(fileName, permissions, dataIn, length);
            exceptionInProgress = false;
        }
        finally {
            IO.closeSafely(dataIn, exceptionInProgress);
        }
    }

    /**
     * Uploads a file.
     *
     * @param fileName the name of the file to upload
     * @param permissions the permissions to set on the file
     * @param data     an input stream of the data to upload
     * @param dataLength the length of the data
     */
    public synchronized void upload(String fileName, int permissions, InputStream data, long dataLength)
    throws IOException {
        checkFileName(fileName);
        checkPermissions(permissions, "permissions");
        Check.nonNull(data, "data");
        Check.nonNegative(dataLength, "dataLength");

        startFile(
            fileName,
            permissions,
            dataLength);
        sendFile(
            data,
            dataLength);
        endFile();
    }

    /**
     * Finishes the upload and closes the scp channel.
     *
     * @throws IOException
     */
    public synchronized void close() throws IOException {
        if (channel != null) {
            boolean exceptionInProgress = true;
            try {
                endDirectory();
                exceptionInProgress = false;
            }
            finally {
                endUpload(exceptionInProgress);
            }
        }
    }

    private void startFile(String fileName, int permissions, long dataLength)
    throws IOException {
        assert Thread.holdsLock(this);

        String command = String.format("C%04o %d %s\n", permissions, dataLength, fileName);

        if (log.isDebugEnabled()) {
            log.debug("Starting file \"" + StringUtil.escapeJava(command) + "\"");
        }
        out.write(command.getBytes(IO.utf8().name()));
        out.flush();
        Scp.checkAck("file start", in);
        if (log.isDebugEnabled()) {
            log.debug("File start acknowledged");
        }
    }

    private void sendFile(InputStream data, long dataLength)
    throws IOException {
        assert Thread.holdsLock(this);

        long remaining = IO.copy(data, out, dataLength);
        if (remaining != 0) {
            throw new IOException(
                "Premature EOF for input data: "
                + remaining + " bytes remaining");
        }
        out.flush();
        if (log.isDebugEnabled()) {
            log.debug("File transfer complete");
        }
    }

    private void endFile()
    throws IOException {
        assert Thread.holdsLock(this);

        if (log.isDebugEnabled()) {
            log.debug("Ending file");
        }
        out.write(0);
        out.flush();
        Scp.checkAck("file end", in);
        if (log.isDebugEnabled()) {
            log.debug("File end acknowledged");
        }
    }

    private void startDirectory()
    throws IOException {
        assert Thread.holdsLock(this);

        // start directory
        String command = String.format("D%04o 0 .\n", directoryPermissions);
        if (log.isDebugEnabled()) {
            log.debug("Starting directory \"" + StringUtil.escapeJava(command) + "\"");
        }
        out.write(command.getBytes(IO.utf8().name()));
        out.flush();
        Scp.checkAck("directory start", in);
        if (log.isDebugEnabled()) {
            log.debug("Directory start acknowledged");
        }
    }

    private void endDirectory()
    throws IOException {
        assert Thread.holdsLock(this);

        if (log.isDebugEnabled()) {
            log.debug("Ending directory");
        }
        out.write("E\n".getBytes(IO.utf8().name()));
        out.flush();
        Scp.checkAck("directory end", in);
        if (log.isDebugEnabled()) {
            log.debug("Directory end acknowledged");
        }
    }

    private void startUpload()
    throws IOException {
        assert Thread.holdsLock(this);

        if (log.isDebugEnabled()) {
            log.debug("Starting upload");
        }
        boolean exceptionInProgress = true;
        try {
            String command = scpPath + " -r -t -- " + shellQuote(directoryName);
            if (log.isDebugEnabled()) {
                log.debug("Starting scp \"" + StringUtil.escapeJava(command) + "\"");
            }

            channel = (ChannelExec)session.openChannel("exec");
            channel.setCommand(command);

            // init streams
            in  = channel.getInputStream();
            out = channel.getOutputStream();
            InputStream err = channel.getErrStream();

            // try to connect
            channel.connect();
            try {
                // handshake
                Scp.checkAck("upload start", in);

                if (log.isDebugEnabled()) {
                    log.debug("scp acknowledged");
                }

                // start directory
                startDirectory();
            }
            catch (IOException e) {
                IOException resultException = e;
                try {
                    String errorString = IO.readText(err);
                    errorString = errorString.trim();
                    String message = e.getMessage() + ": " + errorString;
                    resultException = (IOException)new IOException(message)
                        .initCause(e);
                }
                catch (Exception ex) {
                    log.error("Unable to get error message from ssh server", ex);
                }
                throw resultException;
            }
            finally {
                IO.closeNoThrow(err);
            }

            exceptionInProgress = false;
        }
        catch (JSchException e) {
            throw (IOException)new IOException(e.getMessage()).initCause(e);
        }
        finally {
            if (exceptionInProgress) {
                endUpload(true);
            }
        }
    }

    private void endUpload(boolean exceptionInProgress)
    throws IOException {
        assert Thread.holdsLock(this);

        if (log.isDebugEnabled()) {
            log.debug("Ending upload");
        }
        // once a step fails, the following steps run in exception mode
        boolean localExceptionInProgress = true;
        try {
            IO.closeSafely(out, exceptionInProgress);
            localExceptionInProgress = false;
        }
        finally {
            exceptionInProgress |= localExceptionInProgress;
            localExceptionInProgress = true;
            try {
                validateStreamClosure();
                IO.closeSafely(in, exceptionInProgress);
                localExceptionInProgress = false;
            }
            finally {
                exceptionInProgress |= localExceptionInProgress;
                localExceptionInProgress = true;
                try {
                    validateExitCode(exceptionInProgress);
                    localExceptionInProgress = false;
                }
                finally {
                    exceptionInProgress |= localExceptionInProgress;
                    try {
                        closeChannel(exceptionInProgress);
                    }
                    finally {
                        out = null;
                        in = null;
                        channel = null;
                    }
                }
            }
        }
    }

    private void validateStreamClosure()
    throws IOException {
        if (in != null && in.read() != -1) {
            throw new IOException("Stream not closed as expected");
        }
    }

    private void validateExitCode(boolean exceptionInProgress)
    throws IOException {
        assert Thread.holdsLock(this);

        try {
            if (!exceptionInProgress) {
                // wait for additional exit code from scp
                int exitCode;
                while ((exitCode = channel.getExitStatus()) == -1) {
                    Thread.sleep(100);
                }
                if (exitCode != 0) {
                    throw new IOException("scp exited with code " + exitCode);
                }
                if (log.isDebugEnabled()) {
                    log.debug("scp exit code validated");
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Skipping exit code validation: exception in progress");
                }
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void closeChannel(boolean exceptionInProgress) {
        assert Thread.holdsLock(this);

        // Always close the channel - this ship has to sink or swim
        if (exceptionInProgress) {
            try {
                channel.disconnect();
            }
            catch (Throwable swallow) {
            }
        }
        else {
            channel.disconnect();
        }
    }

    private static String shellQuote(String value) {
        // Escape embedded single quotes so the value stays one shell argument
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private void checkPermissions(int permissions, String parameterName) {
        if (permissions < 0 || permissions > 07777) {
            throw new IllegalArgumentException(parameterName);
        }
    }

    private void checkFileName(String fileName) {
        Check.nonNull(fileName, "fileName");
        if (fileName.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("fileName contains \\n");
        }
        else if (fileName.indexOf('/') >= 0) {
            throw new IllegalArgumentException("fileName contains /");
        }
    }
}
