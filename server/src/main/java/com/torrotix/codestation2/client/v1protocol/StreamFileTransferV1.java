/*
 * Reads a set of files from an input stream and writes them under one or more target directories.
 * The stream holds a file count, then a UTF name, a byte length and the bytes for each file. A
 * single target is written straight from the stream. For several targets, the stream is first
 * unpacked into a randomly named directory under java.io.tmpdir. That directory is copied to each
 * target with the static copy helpers and then deleted. Each transfer ends by calling close, which
 * marks the instance completed, so a second transfer throws IllegalStateException.
 */
package com.torrotix.codestation2.client.v1protocol;

import com.torrotix.codestation2.client.transfer.FileTransfer;
import com.torrotix.codestation2.client.transfer.FileTransferResult;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StreamFileTransferV1
    implements FileTransfer {
    
    /**
     * The encoded payload; it is read once by a transfer and closed by close.
     */
    private final InputStream in;
    
    /**
     * Set only by close and checked by assertNotCompleted, so an instance carries out at most one
     * transfer.
     */
    boolean completed;
    
    
    
    /**
     * Copies with no artifact filter, so a directory source takes every file the default include
     * pattern matches.
     */
    static void copy(File src, File dst, List<File> newFiles, List<File> transferredFiles, Logger logger, boolean verbose) throws IOException {
        copy(src, dst, newFiles, transferredFiles, logger, verbose, null);
    }

    
    
    /**
     * Copies src to dst. A directory is walked with a DirectoryFileFilter, and each matched entry
     * goes to the same relative path under dst; a plain file has its bytes copied. Files that
     * createNewFile reports as new go into newFiles, and each file written goes into
     * transferredFiles; both lists belong to the caller.
     */
    static void copy(File src, File dst, List<File> newFiles, List<File> transferredFiles, Logger logger, boolean verbose, ArtifactFilterSpecifier filter) throws IOException {
        if (src.isDirectory()) {
            src = src.getAbsoluteFile();
            IO.mkdirs(dst, newFiles);
            
            DirectoryFileFilter fileFilter = DirectoryFileFilter.getFilter(src);
            // Caller includes replace the default; with no filter or no include patterns, ** plus
            // the platform separator plus * matches every file below src.
            if ((filter != null) && (filter.getIncludes() != null)) {
                String[] includePatternArray = filter.getIncludes();
                for(String element: includePatternArray) {
	    				fileFilter.addInclude(element);
	    			}
            } else {
                fileFilter.addInclude("**" + File.separator + "*");
            }
            
            // Excludes are applied whether or not custom includes were given.
            if ((filter != null) && (filter.getExcludes() != null)) {
        			String[] excludePatternArray = filter.getExcludes();
        			for(String element: excludePatternArray) {
        				fileFilter.addExclude(element);
        			}
        		}
            
            Iterator<File> fileIterator = getDirectoryFiles(src, fileFilter);
            while (fileIterator.hasNext()) {
                File src2 = fileIterator.next();
                // Example: with src /a and src2 /a/b/c.txt, the entry is written to dst/b/c.txt.
                String path = FileUtils.getRelativeFileName(src, src2);
                File dst2 = new File(dst, path);
                // Each entry goes through the unfiltered overload, so the filter acts only through
                // the directory iterator at this level.
                copy(src2, dst2, newFiles, transferredFiles, logger, verbose);
            }
        }
        else {
            // Parent directories must exist before createNewFile and the output stream can open
            // dst.
            IO.mkdirs(dst.getParentFile(), newFiles);
            
            // An existing dst is overwritten but not recorded as new, so failure cleanup leaves it
            // in place.
            if (dst.createNewFile()) {
                newFiles.add(dst);
            }
            
            if (logger != null) {
                logger.debug("Copying file from " + src + " to " + dst
                        + " (" + src.length() + " bytes)");
            }
            
            // Nested try blocks close the output before dst is recorded and close the input even
            // if opening the output fails.
            InputStream in = IO.buffer(new FileInputStream(src));
            try {
                OutputStream out = IO.buffer(new FileOutputStream(dst));
                try {
                    IO.copy(in, out);
                }
                finally {
                    IO.close(out);
                }
                
                // Recorded only after the bytes were copied and the output closed without error.
                transferredFiles.add(dst);
                
                if ((logger != null) && verbose) {
                    logger.info("Copied file to " + dst
                            + " (" + dst.length() + " bytes)");
                }
            }
            finally {
                IO.close(in);
            }
        }
    }
    
    
    
    /**
     * Every directory walk in copy gets its entries through this method, which delegates to
     * FileUtils.
     */
    protected static Iterator<File> getDirectoryFiles(File src, DirectoryFileFilter fileFilter) {
        return FileUtils.getDirectoryFiles(src, fileFilter);
    }

    /**
     * A simple hex encoder function
     * 
     * @param data
     *            the data to encode
     * 
     * @return the hex-ified representation of the data, or "null" if data is null
     */
    private static String toHex(byte[] data) {
        // Each byte becomes two lowercase hex digits, e.g. {0x0A, -1} gives "0aff".
        String result = "null";
        if (data != null) {
            char[] buffer = new char[data.length * 2];
            for (int i = 0; i < data.length; i++) {
                // high-order 4 bits
                byte b = data[i];
                // The mask is needed because b is sign-extended to int before the shift: for b =
                // -16 (0xF0), b >>> 4 is 0x0FFFFFFF, and masking leaves 15.
                buffer[2 * i] = Character.forDigit((b >>> 4) & 0x0f, 16);
                // low-order 4 bits
                buffer[2 * i + 1] = Character.forDigit(b & 0x0f, 16);
            }
            result = new String(buffer);
        }

        return result;
    }
    
    
    
    public StreamFileTransferV1(InputStream stream) {
        this.in = stream;
    }
    
    
    
    /**
     * With exactly one target, the stream is written straight there. Otherwise it is unpacked once
     * into a temp directory and copied to each target, because the stream can only be consumed
     * once. An empty list takes the second path, consuming the stream and returning an empty map.
     */
    public FileTransferResult transferTo(List<File> targets, Logger logger, boolean verbose) throws IOException {
        FileTransferResult result;
        if(targets.size() == 1) {
            File target = targets.get(0);
            result = transferTo(target, logger, verbose);
        } else {
            assertNotCompleted();
            
            List<File> newFiles = new ArrayList<File>();
            Map<File, List<File>> target2files = new HashMap<File, List<File>>();
            
            long start = System.currentTimeMillis();
            boolean successful = false;
            try {
                try {
                    String tempDirPath = System.getProperty("java.io.tmpdir");
                    File tempDir = new File(tempDirPath);
                    IO.mkdirs(tempDir);
        
                    // Sixteen random bytes give a 32-character uppercase hex name; mkdir fails if
                    // the name already exists, so up to 10 names are tried.
                    SecureRandom random = new SecureRandom();
                    byte[] bytes = new byte[16];
        
                    File transferTempDir;
                    int tries = 0;
                    while (true) {
                        random.nextBytes(bytes);
                        String name = StreamFileTransferV1.toHex(bytes).toUpperCase();
                        transferTempDir = new File(tempDir, name);
        
                        tries++;

                        // After the tenth try the loop exits even if mkdir failed, and the
                        // isDirectory check below decides.
                        if (transferTempDir.mkdir() || (tries >= 10)) {
                            break;
                        }
                    }
        
                    if (!transferTempDir.isDirectory()) {
                        throw new IOException("Unable to create temporary directory");
                    }
                    
                    try {
                        if (logger != null) {
                            logger.debug("Beginning transfer to temp directory " + transferTempDir);
                        }
                        
                        // Reads and closes the stream; this call cleans up its own new files on
                        // failure, so the newFiles list here holds only files created under the
                        // targets.
                        transferTo(transferTempDir, logger, verbose);
        
                        if (logger != null) {
                            logger.debug("Transfer to temp directory complete");
                        }
                        
                        for (File target : targets) {
                            List<File> transferredFiles = new ArrayList<File>();
                            // The canonical form is the result key, matching the key the
                            // single-target path uses.
                            target = target.getCanonicalFile();
                            
                            if (logger != null) {
                                logger.debug("Beginning copy to target " + target);
                            }
                            
                            StreamFileTransferV1.copy(transferTempDir, target, newFiles,
                                    transferredFiles, logger, verbose);
                            
                            if (logger != null) {
                                logger.debug("Copy complete");
                            }
                            
                            target2files.put(target, transferredFiles);
                        }
                    }
                    finally {
                        try {
                            // Runs whether or not the copies succeed; a failed delete is swallowed
                            // so it cannot replace the transfer's own exception.
                            IO.delete(transferTempDir);
                        }
                        catch (Exception ignored) {
                            // a temp directory that can't be removed is left behind
                        }
                    }
                }
                finally {
                    // Closes the stream and marks the instance completed even when the temp
                    // directory could not be made and nothing was read.
                    close();
                }
                // Reached only when nothing above threw, so the outer finally cleans up newFiles
                // on any failure.
                successful = true;
            }
            finally {
                if (!successful) {
                    IO.cleanup(newFiles);
                }
            }
            
            long duration = System.currentTimeMillis() - start;
            
            result = new FileTransferResult(target2files, duration, logger);
        }
        return result;
    }
    
    
    
    /**
     * Reads the count, then each entry's name, size and bytes, writing them under target; files
     * created before a failure are handed to IO.cleanup.
     */
    public FileTransferResult transferTo(File target, Logger logger, boolean verbose)
            throws IOException {
        assertNotCompleted();
        
        List<File> newFiles = new ArrayList<File>();
        List<File> transferredFiles = new ArrayList<File>();
        
        long start = System.currentTimeMillis();
        boolean successful = false;
        if (logger != null) {
            logger.debug("Transfering to " + target);
        }
        try {
            try {
                DataInputStream din = IO.data(in);
                
                target = target.getCanonicalFile();
                // The trailing separator keeps the prefix test exact: with target /out, a name
                // resolving to /outer/x would otherwise pass as starting with /out.
                String targetPrefix = target.getPath();
                if (!targetPrefix.endsWith(File.separator)) {
                    targetPrefix = targetPrefix + File.separator;
                }
                
                IO.mkdirs(target, newFiles);
                
                // A count of zero or less reads no entries and yields an empty file list.
                long numFiles = din.readLong();
                if (logger != null) {
                    logger.debug(numFiles + " files to transfer");
                }
                
                for (long i = 0; i < numFiles; i++) {
                    String filename = FileUtils.fixFileSeparator(din.readUTF());
                    long fileSize = din.readLong();
                    
                    File file = new File(target, filename);
                    // Canonical resolution exposes .. segments, so an entry landing outside target
                    // aborts the whole transfer.
                    if (!file.getCanonicalPath().startsWith(targetPrefix)) {
                        throw new IOException("File name outside of target directory: " + filename);
                    }
                    IO.mkdirs(file.getParentFile().getCanonicalFile(), newFiles);
                    
                    if (file.createNewFile()) {
                        newFiles.add(file);
                    }
                    
                    if (logger != null) {
                        logger.debug("Copying file from anthill to " + file
                                + " (" + fileSize + " bytes)");
                    }
                    
                    // IO.copy is given the declared size; a nonzero return means the stream ended
                    // before that many bytes arrived.
                    long missingBytes = IO.copy(din, file, fileSize);
                    if (missingBytes != 0) {
                        throw new IOException("File truncated (missing "
                                + missingBytes + " bytes)");
                    }
                    
                    if ((logger != null) && verbose) {
                        logger.info("Copied file to " + file
                                + " (" + file.length() + " bytes)");
                    }
                    
                    transferredFiles.add(file);
                }
            }
            finally {
                // Runs on success and on failure, so the stream is used up by this call alone.
                close();
            }
            successful = true;
        }
        finally {
            if (!successful) {
                IO.cleanup(newFiles);
            }
        }
        
        long duration = System.currentTimeMillis() - start;
        return new FileTransferResult(Collections.singletonMap(
                target, transferredFiles), duration, logger);
    }
    
    @Override
    public void abort() {
        // Only closes the stream and marks the instance completed; files already written stay in
        // place.
        close();
    }
    
    
    
    /**
     * Reached from both transfer paths (twice in the multi-target path) and from abort.
     */
    protected void close() {
        completed = true;
        IO.close(in);
    }
    
    
    
    /**
     * Guard at the start of both transfer methods.
     */
    private void assertNotCompleted() {
        if (completed) {
            throw new IllegalStateException("transfer already completed");
        }
    }



	@Override
	public FileTransferResult transferTo(File target, Logger logger,
			boolean verbose, boolean preserveTimeStamps,
			boolean includeDirsAndSymlinks, boolean includePermissions,
			boolean includeOwner, boolean includeGroup) throws IOException {
		
		// the extra options are ignored by this protocol version
		return transferTo(target, logger, verbose);
	}



	@Override
	public FileTransferResult transferTo(List<File> targets, Logger logger,
			boolean verbose, boolean preserveTimeStamps,
			boolean includeDirsAndSymlinks, boolean includePermissions,
			boolean includeOwner, boolean includeGroup) throws IOException {

		// the extra options are ignored by this protocol version
		return transferTo(targets, logger, verbose);
	}
}
