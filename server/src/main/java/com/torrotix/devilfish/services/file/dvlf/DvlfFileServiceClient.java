/*
 * Client side of a remote file service. Each public operation opens a fresh socket to one endpoint
 * and writes the service name "FileService", then a method name and serialized arguments. It then
 * reads a status code followed by reply objects or raw file bytes. OK lets the call go on,
 * INTERNAL_ERROR is followed by a serialized InternalServiceException that is rethrown, and any
 * other status becomes a new InternalServiceException. Open sockets are recorded in three slots
 * (put, get, info) through synchronized setters, so abort() can close them from another thread.
 * Once abort() has run, every public method except getServiceName and abort throws
 * IOException("Aborted") on entry.
 */
package com.torrotix.devilfish.services.file.dvlf;

import com.torrotix.integration.origami.commons.fileutils.FileDeletionResults;
import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.commons.io.StreamPumper;
import com.torrotix.commons.net.SocketClosingInputStream;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpointUtils;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileServiceClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Besides the aborted flag, the only state kept between calls is the socket slots, which exist
 * just so abort() can reach them. The flag is never cleared, so an aborted client cannot be used
 * again.
 */
public class DvlfFileServiceClient extends FileServiceClient {
    
    /**
     * Shared helper for closing streams and sockets; several methods reach the same singleton
     * through getInstance() instead.
     */
    private static final ServiceEndpointUtils utils = ServiceEndpointUtils.getInstance();
    private static final Logger log = Logger.getLogger(DvlfFileServiceClient.class);

    /**
     * Endpoint that every call connects to; each operation asks ServiceEndpointUtils for a new
     * socket to it.
     */
    private final DvlfServiceEndpoint endpoint;
    /**
     * Set only by abort() and never reset. It is read without the lock at method entry, and under
     * the lock in the socket setters, which is where a socket opened after abort gets closed.
     */
    private boolean aborted;
    /**
     * Socket of the running putFile call, or null. There is one slot per kind, so a second
     * concurrent put replaces the first one's entry and abort() then reaches only the latest.
     */
    private Socket currentPutSocket;
    /**
     * Socket of the running getFile or getFiles(File[], File[]) call. getFile(File) clears it
     * before returning its stream, so abort() cannot close a stream the caller is still reading.
     */
    private Socket currentGetSocket;
    /**
     * Socket of the running delete, info, getFiles(directory, patterns) or putFiles call.
     */
    private Socket currentInfoSocket;
    
    /**
     * Keeps the endpoint only; no connection is made until the first operation.
     */
    public DvlfFileServiceClient(DvlfServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }
    
    /**
     * Unsized upload: passes a null size, so the FILE_PUT method is used and no byte count goes on
     * the wire.
     */
    public void putFile(InputStream in, File destination)
    throws IOException, InternalServiceException {
        putFile(in, destination, null);
    }
    
    /**
     * Streams in to destination on the endpoint. With a size, the request is
     * FILE_PUT_NAME_WITH_SIZE followed by the path and the size, and the pump is bounded by
     * fileSize. Without a size, it is FILE_PUT with only the path and an unbounded pump. The
     * caller keeps ownership of in, which is never closed here; only the socket-side reader is
     * closed in finally.
     */
    public void putFile(InputStream in, File destination, Long fileSize)
    throws IOException, InternalServiceException {
        if (aborted) {
            throw new IOException("Aborted");
        }
        OutputStream out = null;
        SocketClosingInputStream bin = null;
        try {
            // The null checks sit inside try so the finally still runs and clears the put slot;
            // bin is still null at that point.
            if (in == null) {
                throw new NullPointerException("in is null");
            }
            if (destination == null) {
                throw new NullPointerException("destination is null");
            }
            log.debug("putFile - Destination: " + destination.getPath());
            Socket socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
            // If abort() already ran, this closes the new socket instead of recording it, and the
            // getOutputStream call below then fails with a SocketException.
            setCurrentPutSocket(socket);
            log.debug("putFile() established connection");
            out = socket.getOutputStream();
            out = new BufferedOutputStream(out);
            
            // Reply side of the connection; closing this wrapper in finally is the only cleanup
            // this method does on the connection.
            bin = new SocketClosingInputStream(new BufferedInputStream(socket.getInputStream()), socket);

            // Header order the service reads: service name, method name, destination path, the
            // optional size, and only then the file body.
            NetworkUtils.writeServiceName(getServiceName(), out, bin);
            if (fileSize != null) {
            	NetworkUtils.writeServiceMethodName("FILE_PUT_NAME_WITH_SIZE", out, bin);
            }
            else {
            	NetworkUtils.writeServiceMethodName("FILE_PUT", out, bin);
            }
            NetworkUtils.writeObject(destination, out);
            if (fileSize != null) {
                NetworkUtils.writeObject(fileSize, out);
            }
            log.debug("putFile() wrote message headers");

            // write the file down the wire
            log.debug("Pumping file: " + System.currentTimeMillis());
            if (fileSize != null) {
                StreamPumper.pump(in, out, fileSize.longValue());
            }
            else {
                StreamPumper.pump(in, out);
            }
            // The flush must happen before waiting for the status, or body bytes still held in the
            // BufferedOutputStream would never reach the service while this side blocks on the
            // reply.
            out.flush();

            try {
                // Half-second pause before reading the status. Any exception, an interrupt
                // included, is swallowed and the method continues.
                Thread.sleep(500);
            } 
            catch (Exception e) {}

            log.debug("File pumped: " + System.currentTimeMillis());
            log.debug("Reading status...");

            // Blocks until the service answers for the whole upload.
            StatusCode status = NetworkUtils.readStatus(bin);
            log.debug("Status read:" + status);

            if (!status.equals(StatusCode.OK)) {
                // INTERNAL_ERROR is followed on the stream by the service's own serialized
                // exception, which is rethrown as is. If its class is missing on this side, the
                // read fails and an IllegalStateException is thrown with that cause kept.
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception =
                            (InternalServiceException) NetworkUtils.readObject(bin);
                    } 
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException().initCause(e);
                    }
                    throw exception;
                } 
                else {
                    // Any status other than OK or INTERNAL_ERROR has no reply body this client
                    // knows, so it is reported with the status in the message.
                    throw new InternalServiceException(
                        "Unrecognized status code from service: " + status);
                }
            }
        } 
        finally {
            // close the input
            utils.closeInputStream(bin);
            // Clears the slot so a later abort() does not close a socket this call has finished
            // with.
            setCurrentPutSocket(null);
        }
    }

    /**
     * Sends a file to the endpoint.
     */
    public void putFile(File source, File destination)
    throws IOException, InternalServiceException {
        // Checked here as well as in the delegate so no local file is opened once aborted.
        if (aborted) {
            throw new IOException("Aborted");
        }
        InputStream in = new BufferedInputStream(new FileInputStream(source));
        try {
            // Passes the local length as the size, so the sized protocol is used. For example, a
            // 1024-byte file sends FILE_PUT_NAME_WITH_SIZE, the path, 1024L, and then a pump
            // bounded at 1024 bytes.
            putFile(in, destination, new Long(source.length()));
        }
        finally {
            // This method opened the stream, so it closes it, even when the upload throws.
            utils.closeInputStream(in);
        }
    }
    
    /**
     * Sends a FILE_GET request and returns a buffered stream positioned just after the OK status,
     * so the remaining bytes are the file body. On success the caller owns the stream and must
     * close it; on any failure it is closed here.
     */
    public InputStream getFile(File source)
    throws IOException, InternalServiceException {
        if (aborted) {
            throw new IOException("Aborted");
        }
        if (source == null) {
            throw new NullPointerException("Source path is null");
        }
        InputStream result = null;
        Socket socket = null;
        StatusCode status = null;
        boolean closeInputStream = true;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
            setCurrentGetSocket(socket);
            OutputStream out = socket.getOutputStream();
            out = new BufferedOutputStream(out);
            SocketClosingInputStream in = new SocketClosingInputStream(socket);
            result = new BufferedInputStream(in);

            // Same header order as the upload: service name, FILE_GET, then the source path. It is
            // flushed before the pause so the request leaves the buffer.
            NetworkUtils.writeServiceName(getServiceName(), out, result);
            NetworkUtils.writeServiceMethodName("FILE_GET", out, result);
            NetworkUtils.writeObject(source, out);
            out.flush();
            
            try {
                Thread.sleep(500);
            } 
            catch (Exception e) {}
            try {
                // Half-closes the socket after the request so the service reads end of input.
                // Socket types that cannot half-close, such as SSL sockets, throw
                // UnsupportedOperationException, which is ignored so the status is still read.
                socket.shutdownOutput();
            }
            catch (UnsupportedOperationException e) {
            }
            // Status handling matches putFile: OK continues, INTERNAL_ERROR rethrows the service's
            // exception, and anything else raises a new InternalServiceException.
            status = NetworkUtils.readStatus(result);

            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException) NetworkUtils.readObject(result);
                    } 
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException().initCause(e);
                    }
                    throw exception;
                } 
                else {
                	throw new InternalServiceException(
                        "Unrecognized status code from service: " + status);
                }
            }
            // Only reached on OK, so the finally keeps the stream open for the caller.
            closeInputStream = false;
        } 
        finally {
            // close the input if we're closing
            if (closeInputStream) {
                utils.closeInputStream(result);
            }
            // The get slot is cleared even on success, so once this returns abort() no longer
            // reaches this socket.
            setCurrentGetSocket(null);
        }
        return result;
    }

    /**
     * Gets a file from the endpoint.
     */
    public void getFile(OutputStream out, File source)
    throws IOException, InternalServiceException {
    	if (aborted) {
            throw new IOException("Aborted");
        }
        InputStream in = null;
        try {
            // The null checks run inside try, so a non-null out is still closed by the finally.
            if (out == null) {
                throw new NullPointerException("out is null");
            }
            if (source == null) {
                throw new NullPointerException("destination is null");
            }
            in = getFile(source);
            // Copies the response body from the stream getFile(File) returned into out.
            StreamPumper.pump(in, out);
            out.flush();

            try {
                // 200 ms pause after the flush, with any exception swallowed.
                Thread.sleep(200);
            } 
            catch (Exception e) {
            }
        }
        finally {
            // Both streams are closed here, including the caller's out, so the caller must not use
            // out after this returns.
            utils.closeInputStream(in);
            utils.closeOutputStream(out);
        }
    }

    /**
     * Opens destination for writing and hands the buffered stream to getFile(OutputStream, File),
     * which closes it. The local file is created or truncated before any network call, so a failed
     * download leaves it empty or partial.
     */
    public void getFile(File source, File destination)
    throws IOException, InternalServiceException {
    	if (aborted) {
            throw new IOException("Aborted");
        }
        if (source == null) {
            throw new NullPointerException("source is null");
        }
        if (destination == null) {
            throw new NullPointerException("destination is null");
        }
        OutputStream out = null;
        // Stays true only if building the buffered wrapper fails after the file opened, so that
        // stream is closed. On success, ownership passes to the call below.
        boolean cleanupNeeded = true;
        try {
            out = new FileOutputStream(destination);

            out = new BufferedOutputStream(out);
            cleanupNeeded = false;
        }
        finally {
            if (cleanupNeeded) {
                utils.closeOutputStream(out);
            }
        }
        // Abort is checked again inside. If that check or the request fails, the destination
        // already exists but is empty.
        getFile(out, source);
    }

    /**
     * Gets an array of files from the endpoint.
     * @param srcArray an array of source paths to the files on the endpoint
     * @param destArray an array of destination paths to the files on the
     * client.
     */
    public void getFiles(File[] srcArray, File[] destArray)
    throws IOException, InternalServiceException {
    	if (aborted) {
            throw new IOException("Aborted");
        }
        // An empty array is rejected with NullPointerException, the same as null.
        if (srcArray == null || srcArray.length == 0) {
            throw new NullPointerException("source array is null");
        }
        if (destArray == null || destArray.length == 0) {
            throw new NullPointerException("destination array is null");
        }
        // Sources and destinations pair by index: srcArray[i] is saved to destArray[i].
        if (srcArray.length != destArray.length) {
            throw new IllegalArgumentException(
                "source and destination array must be the same size");
        }
        InputStream in = null;
        Socket socket = null;
        StatusCode status = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
            setCurrentGetSocket(socket);
            OutputStream out = socket.getOutputStream();

            out = new BufferedOutputStream(out);
            in = new BufferedInputStream(new SocketClosingInputStream(socket));

            NetworkUtils.writeServiceName(getServiceName(), out, in);

            // Exchange: GET_FILE_ARRAY and the count as a Long. Then, for each file, the client
            // sends one path and receives a status, a Long length and that many body bytes before
            // it sends the next path.
            NetworkUtils.writeServiceMethodName("GET_FILE_ARRAY", out, in);
            NetworkUtils.writeObject(new Long(srcArray.length), out);

            for (int i = 0; i < srcArray.length; i++) {
            	NetworkUtils.writeObject(srcArray[i], out);
                // Flushed for each path because the next step blocks on that file's status.
                out.flush();

                status = NetworkUtils.readStatus(in);

                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = 
                                (InternalServiceException) NetworkUtils.readObject(in);
                        } 
                        catch (ClassNotFoundException e) {
                            throw (IllegalStateException) new IllegalStateException().initCause(e);
                        }
                        throw exception;
                    } 
                    else {
                        throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);
                    }
                }
                // The length arrives as a boxed Long; a ClassNotFoundException here is wrapped by
                // the outer catch.
                long length = ((Long) NetworkUtils.readObject(in)).longValue();
                // A zero length creates or truncates the destination as an empty file without
                // reading any body bytes.
                if (length == 0) {
                    new FileOutputStream(destArray[i]).close();
                }
                else if (length > 0) {
                    FileOutputStream fileOut = new FileOutputStream(destArray[i]);
                    try {
                        // The bounded pump keeps the next file's status from being read as body
                        // data. For example, with lengths 3 then 5, it consumes 3 bytes, then the
                        // next status, Long and 5 bytes.
                        StreamPumper.pump(in, fileOut, length);
                        fileOut.flush();
                    }
                    finally {
                        // A failure mid-file still closes the local file, leaving it partial.
                        fileOut.close();
                    }
                }
            }
            
            try {
                // Half-close after the last file; it is ignored where unsupported, as in
                // getFile(File).
                socket.shutdownOutput();
            } 
            catch (UnsupportedOperationException e) {
            }
        } 
        catch (ClassNotFoundException e) {
            throw (IllegalStateException) new IllegalStateException().initCause(e);
        } 
        finally {
            // close the socket
            utils.closeInputStream(in);
            // Runs on success and on every error, so the get slot never keeps a finished socket.
            setCurrentGetSocket(null);
        }
    }

    /**
     * Deletes a file on the EP.
     */
    public FileDeletionResults deleteFile(File file)
    throws IOException, InternalServiceException {
    	if (aborted) {
            throw new IOException("Aborted");
        }
        Socket socket = null;
        OutputStream output = null;
        SocketClosingInputStream input = null;
        FileDeletionResults results = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
            setCurrentInfoSocket(socket);
            output = socket.getOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(output);
            input = new SocketClosingInputStream(
                new BufferedInputStream(socket.getInputStream()), socket);
            
            NetworkUtils.writeServiceName(getServiceName(), out, input);
            NetworkUtils.writeServiceMethodName("FILE_DELETE", out, input);
            // Request is FILE_DELETE and one path. The reply is a status and, on OK, a
            // FileDeletionResults object.
            NetworkUtils.writeObject(file, out);
            
            StatusCode status = NetworkUtils.readStatus(input);

            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = 
                            (InternalServiceException) NetworkUtils.readObject(input);
                    } 
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException().initCause(e);
                    }
                    throw exception;
                } 
                else {
                    throw new InternalServiceException(
                        "Unrecognized status code from service: " + status);
                }
            }
            
            try {
                results = (FileDeletionResults) NetworkUtils.readObject(input);
            } 
            catch (ClassNotFoundException e) {
                throw (IllegalStateException) new IllegalStateException().initCause(e);
            } 
        } 
        finally {
            // Both the reader and the socket are closed explicitly, and the info slot is cleared,
            // whether or not the call failed.
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }
        // Null only if the service sent a null object after OK; every failure throws instead of
        // returning.
        return results;
    }
    
    /**
     * Batched delete over one connection: the count first, then one path per file, each answered
     * by its own status, and finally a single FileDeletionResults for the batch. A null array
     * throws NullPointerException after the socket is opened, and the finally still closes it.
     */
    public FileDeletionResults deleteFiles(File[] files)
    throws IOException, InternalServiceException  {
    	if (aborted) {
            throw new IOException("Aborted");
        }
        Socket socket = null;
        OutputStream output = null;
        InputStream input = null;
        FileDeletionResults results = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
            setCurrentInfoSocket(socket);
            output = socket.getOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(output);
            input = new SocketClosingInputStream(new BufferedInputStream(socket.getInputStream()), socket);
            
            NetworkUtils.writeServiceName(getServiceName(), out, input);
            NetworkUtils.writeServiceMethodName("FILE_DELETE_ARRAY", out, input);
            // The count is sent as an Integer, unlike getFiles(File[], File[]), which sends a
            // Long.
            NetworkUtils.writeObject(new Integer(files.length), out);
            
            // This first status answers the count alone, before any path is sent.
            StatusCode status = NetworkUtils.readStatus(input);
            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = 
                            (InternalServiceException) NetworkUtils.readObject(input);
                    } 
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException().initCause(e);
                    }
                    throw exception;
                } 
                else {
                    throw new InternalServiceException(
                        "Unrecognized status code from service: " + status);
                }
            }
            
            // The first status that is not OK stops the batch; paths after it are never sent and
            // no results object is read.
            for (File file : files) {
                NetworkUtils.writeObject(file, out);
                status = NetworkUtils.readStatus(input);
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = 
                                (InternalServiceException) NetworkUtils.readObject(input);
                        } 
                        catch (ClassNotFoundException e) {
                            throw (IllegalStateException) new IllegalStateException().initCause(e);
                        }
                        throw exception;
                    }
                    else {
                        throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);
                    }
                }
            }
            
            // With an empty array the loop is skipped and this tests the status of the count, so
            // an empty batch still reads one results object.
            if (status.equals(StatusCode.OK)) {
                try {
                    results = (FileDeletionResults) NetworkUtils.readObject(input);
                } 
                catch (ClassNotFoundException e) {
                    throw (IllegalStateException) new IllegalStateException().initCause(e);
                } 
            }
        } 
        finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }
        return results;
    }

    /**
     * Gets the FileInfo for the file on the EP.
     */
    public FileInfo getFileInfo(File file)
    throws IOException, InternalServiceException {
    	if (aborted) {
            throw new IOException("Aborted");
        }
        FileInfo result = null;
        Socket socket = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
            setCurrentInfoSocket(socket);
            output = socket.getOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(output);
            input = new SocketClosingInputStream(
                new BufferedInputStream(socket.getInputStream()), socket);
            
            NetworkUtils.writeServiceName(getServiceName(), out, input);
            // Request is GET_FILE_INFO_NAME and the path; on OK, one FileInfo object follows.
            NetworkUtils.writeServiceMethodName("GET_FILE_INFO_NAME", out, input);

            NetworkUtils.writeObject(file, out);
            
            StatusCode status = NetworkUtils.readStatus(input);

            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = 
                            (InternalServiceException) NetworkUtils.readObject(input);
                    } 
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException().initCause(e);
                    }
                    throw exception;
                } 
                else {
                    throw new InternalServiceException(
                        "Unrecognized status code from service: " + status);
                }
            }
            
            try {
                // A reply of another type fails the cast with ClassCastException; a class missing
                // on this side becomes IllegalStateException.
                result = (FileInfo) NetworkUtils.readObject(input);
            } 
            catch (ClassNotFoundException e) {
                throw (IllegalStateException) new IllegalStateException().initCause(e);
            } 
        } 
        finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }
        return result;
    }

    /**
     * Gets the deep FileInfo for the file on the EP.
     */
    public FileInfo getDeepFileInfo(File file)
    throws IOException, InternalServiceException {
    	if (aborted) {
            throw new IOException("Aborted");
        }
        FileInfo result = null;
        Socket socket = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
            setCurrentInfoSocket(socket);
            output = socket.getOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(output);
            input = new SocketClosingInputStream(
                new BufferedInputStream(socket.getInputStream()), socket);
            
            NetworkUtils.writeServiceName(getServiceName(), out, input);
            // Same exchange as getFileInfo under the GET_DEEP_FILE_INFO_NAME method; only the
            // method name differs on this side.
            NetworkUtils.writeServiceMethodName("GET_DEEP_FILE_INFO_NAME", out, input);

            NetworkUtils.writeObject(file, out);
            
            StatusCode status = NetworkUtils.readStatus(input);

            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = 
                            (InternalServiceException) NetworkUtils.readObject(input);
                    } 
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException().initCause(e);
                    }
                    throw exception;
                } 
                else {
                    throw new InternalServiceException(
                        "Unrecognized status code from service: " + status);
                }
            }
            
            try {
                result = (FileInfo) NetworkUtils.readObject(input);
            } 
            catch (ClassNotFoundException e) {
                throw (IllegalStateException) new IllegalStateException().initCause(e);
            } 
        } 
        finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }
        return result;
    }

    /**
     * Gets the FileInfo objects for all files in a directory on the EP.
     */
    public FileInfo[] getFileInfoList(File file) 
    throws IOException, InternalServiceException {
    	if (aborted) {
            throw new IOException("Aborted");
        }
        FileInfo[] result = null;
        Socket socket = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
            setCurrentInfoSocket(socket);
            output = socket.getOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(output);
            input = new SocketClosingInputStream(
                new BufferedInputStream(socket.getInputStream()), socket);
            
            NetworkUtils.writeServiceName(getServiceName(), out, input);
            // The reply on OK is one FileInfo[] object for the directory.
            NetworkUtils.writeServiceMethodName("GET_FILE_INFO_LIST_NAME", out, input);

            NetworkUtils.writeObject(file, out);
            
            StatusCode status = NetworkUtils.readStatus(input);

            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = 
                            (InternalServiceException) NetworkUtils.readObject(input);
                    } 
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException().initCause(e);
                    }
                    throw exception;
                } 
                else {
                    throw new InternalServiceException(
                        "Unrecognized status code from service: " + status);
                }
            }
            
            try {
                result = (FileInfo[]) NetworkUtils.readObject(input);
                // A null array from the service becomes an empty one, so on success callers never
                // get null.
                if (result == null) {
                    result = new FileInfo[0];
                }
            } 
            catch (ClassNotFoundException e) {
                throw (IllegalStateException) new IllegalStateException().initCause(e);
            } 
        } 
        finally {
            // close the socket
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }
        return result;
    }

    /**
     * Gets the FileInfo objects for the files in a directory on the EP
     * matching the include and exclude patterns.
     */
    public FileInfo[] getFilteredFileInfoList(File file, String[] includes, String[] excludes)
    throws IOException, InternalServiceException {
    	if (aborted) {
            throw new IOException("Aborted");
        }
        FileInfo[] result = null;
        Socket socket = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
            setCurrentInfoSocket(socket);
            output = socket.getOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(output);
            input = new SocketClosingInputStream(
                new BufferedInputStream(socket.getInputStream()), socket);
            
            NetworkUtils.writeServiceName(getServiceName(), out, input);
            // Path, includes and excludes are each sent as one serialized object, in that order;
            // no filtering is done on this side.
            NetworkUtils.writeServiceMethodName("GET_FILTERED_FILE_INFO_LIST", out, input);

            NetworkUtils.writeObject(file, out);
            NetworkUtils.writeObject(includes, out);
            NetworkUtils.writeObject(excludes, out);
            
            StatusCode status = NetworkUtils.readStatus(input);

            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = 
                            (InternalServiceException) NetworkUtils.readObject(input);
                    } 
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException().initCause(e);
                    }
                    throw exception;
                } 
                else {
                    throw new InternalServiceException(
                        "Unrecognized status code from service: " + status);
                }
            }
            
            try {
                result = (FileInfo[]) NetworkUtils.readObject(input);
                // Same null-to-empty rule as getFileInfoList.
                if (result == null) {
                    result = new FileInfo[0];
                }
            } 
            catch (ClassNotFoundException e) {
                throw (IllegalStateException) new IllegalStateException().initCause(e);
            } 
        } 
        finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }
        return result;
    }
    
    /**
     * Gets the files matching the patterns in the remote dir
     * @param remoteDir the remote dir to look for the files
     * @param includes the includes patterns
     * @param excludes the excludes patterns
     * @param localDir the local dir to save the files at
     * 
     * @return FileInfo[] of file obj that are transferred
     */
    public FileInfo[] getFiles(File remoteDir, String[] includes, String[] excludes, File localDir) 
    throws IOException, InternalServiceException {
    	if (aborted) {
            throw new IOException("Aborted");
        }
        FileInfo[] result = null;
        Socket socket = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
            setCurrentInfoSocket(socket);
            output = socket.getOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(output);
            input = new SocketClosingInputStream(
                    new BufferedInputStream(socket.getInputStream()), socket);
            
            NetworkUtils.writeServiceName(getServiceName(), out, input);
            // Request: GET_FILES, the remote directory, includes and excludes. After OK, the
            // stream carries a Long count, then for each entry a FileInfo followed, for
            // non-directories only, by info.length() body bytes.
            NetworkUtils.writeServiceMethodName("GET_FILES", out, input);

            NetworkUtils.writeObject(remoteDir, out);
            NetworkUtils.writeObject(includes, out);
            NetworkUtils.writeObject(excludes, out);
            
            StatusCode status = NetworkUtils.readStatus(input);

            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = 
                            (InternalServiceException) NetworkUtils.readObject(input);
                    } 
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException().initCause(e);
                    }
                    throw exception;
                } 
                else {
                    throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);
                }
            }

            try {
                // get the total number of files to transfer
                Long numFiles = (Long) NetworkUtils.readObject(input);
                log.info("Found " + numFiles + " file(s) to retrieve");

                // read out all the files
                result = new FileInfo[numFiles.intValue()];
                for (int i = 0; i < numFiles; i++) {
                    // get the info of the file
                    FileInfo info = (FileInfo) NetworkUtils.readObject(input);

                    log.debug("Received file info: "
                        + info.getUnresolvedPath() + ", " + info.length() + " bytes");
                    // Stored before the path check, but a rejected path throws, so a partly
                    // checked array is never returned.
                    result[i] = info;
                    String rawRemoteFilePath = info.getUnresolvedPath();
                    File rawRemoteFile = new File(rawRemoteFilePath);

                    // Maps the remote path to a name relative to remoteDir, fixes its separators,
                    // and places it under localDir.
                    String localRelName = FileUtils.getRelativeFileName(remoteDir, rawRemoteFile);
                    File local = new File(localDir, FileUtils.fixFileSeparator(localRelName));
                    // Refuses any entry whose canonical path is not under localDir. For example,
                    // with localDir /tmp/out, the name ../x resolves to /tmp/x, whose ancestors
                    // /tmp and / never equal /tmp/out, so IOException ends the whole transfer.
                    if (!isWithinDirectory(localDir, local)) {
                        throw new IOException(
                            "File path resolves outside of the local directory: " + rawRemoteFilePath);
                    }

                    // Directories carry no body bytes, so nothing is read from the stream for
                    // them. mkdirs returns false when the directory already exists, and that
                    // result is only logged.
                    if (info.isDirectory()) {
                        // create the dir
                        log.debug("Created directory: " + local.mkdirs());
                    } 
                    else {
                        // create the parent dirs only so we always write
                        // the file
                        local.getParentFile().mkdirs();
                        // Parents are created first so the path can be opened. createNewFile
                        // returns false for an existing file, which is ignored, and the stream
                        // below then truncates it.
                        local.createNewFile();

                        // copy the file from the wire
                        FileOutputStream fout = new FileOutputStream(local);
                        try {
                            // Bounded by info.length() so the next FileInfo is read right after
                            // this body.
                            StreamPumper.pump(input, fout, info.length());
                        }
                        finally {
                            // The local file is closed even when the socket read fails.
                            fout.close();
                        }
                        log.debug("File transferred, " 
                            + info.length() + " bytes");
                    }
                }
                log.info("File retrieval completed");
            } 
            catch (ClassNotFoundException e) {
                throw (IllegalStateException) new IllegalStateException().initCause(e);
            }
        } 
        finally {
            // close the socket
            utils.closeInputStream(input);
            // Same close-and-clear cleanup as the other info calls, through the static helper.
            utils.closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }
        return result;
    }
    
    /**
     * put files on the local file system to the endpoint machine.
     * @param destDir the directory on the endpoint machine to place the files being transferred.
     * @param sourceFiles an array of files on the local machine to transfer to the endpoint machine.
     */
    public void putFiles(File[] sourceFiles, File baseDir, File destDir)
    throws IOException, InternalServiceException {
    	if (aborted) {
            throw new IOException("Aborted");
        }
        Socket socket = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
            setCurrentInfoSocket(socket);
            output = socket.getOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(output);
            input = new SocketClosingInputStream(new BufferedInputStream(socket.getInputStream()), socket);
            
            NetworkUtils.writeServiceName(getServiceName(), out, input);
            NetworkUtils.writeServiceMethodName("PUT_FILES", out, input);
            // Exchange: PUT_FILES and the file count as an Integer, then a status for the count.
            // Then, for each file, the destination path, a Long length and the body, each answered
            // by a status before the next file is sent.
            NetworkUtils.writeObject(new Integer(sourceFiles.length), out);
            
            StatusCode status = NetworkUtils.readStatus(input);
            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException) NetworkUtils.readObject(input);
                    } 
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException().initCause(e);
                    }
                    throw exception;
                } 
                else {
                    throw new InternalServiceException(
                        "Unrecognized status code from service: " + status);
                }
            }
            
            for (File sourceFile : sourceFiles) {
            	// Checked before each file, so an abort between files stops the batch before the
            	// next header is written.
            	if (aborted) {
            		throw new IOException("Aborted");
            	}
            	// The destination is destDir plus the source's path relative to baseDir, so the
            	// tree under baseDir is rebuilt under destDir.
            	File destFile = new File(destDir, FileUtils.getRelativeFileName(baseDir, sourceFile));
				NetworkUtils.writeObject(destFile, out);
            	// The length is taken from the file before the body is pumped; the pump itself is
            	// not bounded by it.
            	NetworkUtils.writeObject(new Long(sourceFile.length()), out);
            	InputStream fin = new FileInputStream(sourceFile.getAbsolutePath());
                try {
                	StreamPumper.pump(fin, out);
                }
                finally {
                	fin.close();
                }
                log.debug("Reading status...");
                // Each file's status is read before the next file's header, one reply per file.
                status = NetworkUtils.readStatus(input);
                log.debug("Status read:" + status);
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = 
                                (InternalServiceException) NetworkUtils.readObject(input);
                        } 
                        catch (ClassNotFoundException e) {
                            throw (IllegalStateException) new IllegalStateException().initCause(e);
                        }
                        throw exception;
                    }
                    else {
                        throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);
                    }
                }               
            }
        } 
        finally {
            // Closes the reader and the socket and clears the info slot on success, failure or
            // abort.
            utils.closeInputStream(input);
            utils.closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }
    }

    /**
     * Sent first in every request through writeServiceName.
     */
    public String getServiceName() {
        return "FileService";
    }

    /**
     * Walks up from the file's canonical path, comparing each ancestor with the canonical dir, and
     * returns true on a match. The file itself counts, so a file equal to dir is accepted. A null
     * dir stands for the current working directory. Canonicalization resolves .. and symbolic
     * links and can throw IOException.
     */
    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        File base = (dir == null ? new File("") : dir).getCanonicalFile();
        for (File f = file.getCanonicalFile(); f != null; f = f.getParentFile()) {
            if (f.equals(base)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs under the lock shared with abort(). A socket arriving after abort is closed rather than
     * stored, so an abort that lands between connecting and registering still ends the call; null
     * always clears the slot.
     */
    private synchronized void setCurrentPutSocket(Socket socket) throws IOException {
    	if (socket != null && aborted) {
    		socket.close();
    	}
    	else {
    		this.currentPutSocket = socket;
    	}   	
    }
    
    /**
     * Same rule as setCurrentPutSocket, for the get slot.
     */
    private synchronized void setCurrentGetSocket(Socket socket) throws IOException {
    	if (socket != null && aborted) {
    		socket.close();
    	}
    	else {
    		this.currentGetSocket = socket;
    	}
    }
    
    /**
     * Same rule, for the info slot shared by the delete, info and batch methods.
     */
    private synchronized void setCurrentInfoSocket(Socket socket) throws IOException {
    	if (socket != null && aborted) {
    		socket.close();
    	}
    	else {
    		this.currentInfoSocket = socket;
    	}
    }

	/**
	 * Sets the flag and closes whichever sockets are registered, ignoring close errors, so other
	 * threads blocked reading or writing on them get an IOException. Because it is synchronized
	 * with the setters, either it sees a new socket or that socket's setter sees the flag. The
	 * slots are not cleared here; each running call clears its own in finally.
	 */
	public synchronized void abort() {
		aborted = true;
		if (currentPutSocket != null) {
			try {
				currentPutSocket.close();
			} 
			catch (IOException e) {}
		}
		if (currentGetSocket != null) {
			try {
				currentGetSocket.close();
			} 
			catch (IOException e) {}
		}
		if (currentInfoSocket != null) {
			try {
				currentInfoSocket.close();
			} 
			catch (IOException e) {}
		}
	}
}
