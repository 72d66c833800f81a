/*
 * Presents a stored file record as a read-only log file. Line counts, line ranges, lines of
 * interest and the raw stream are each fetched through the file-info service singleton for the
 * wrapped record. Readability comes from whether the record exists at the moment it is set, and
 * the finished flag from whether the producing work is still running.
 */
package com.torrotix.commons.logfile;

import com.torrotix.ubuild.services.file.FileInfo;
import com.torrotix.ubuild.services.file.FileInfoService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Log file that wraps an uBuild FileInfo
 */
public class FileInfoLogFile
            extends AbstractLogFile {
    /**
     * Private file info.
     */
    private FileInfo fileInfo;

    public FileInfoLogFile(FileInfo fileInfo, boolean isRunning) {
        setFileInfo(fileInfo);
        // A log still being written is not finished, so isRunning true leaves finished false.
        this.setFinished(!isRunning);
    }

    public void close() throws IOException {
        // Nothing to close
    }

    @Override
    public long getLineCount() throws IOException {
        return FileInfoService.getInstance().getFileInfoLineCount(getFileInfo());
    }

    @Override
    public List<Integer> getPostProcessingLinesOfInterest() throws IOException {
        return FileInfoService.getInstance()
                .getFileInfoPostProcessingLinesOfInterest(getFileInfo());
    }

    @Override
    public String getLines(long start, long end) throws IOException {
        return FileInfoService.getInstance().getFileInfoLines(getFileInfo(), start, end);
    }

    /**
     * Readability is checked first, so the getLineCount service call is skipped for a record that
     * did not exist when it was set.
     */
    public boolean isEmpty() throws IOException {
        return !isReadable() || getLineCount() <= 0;
    }

    /**
     * Callers get null rather than an exception, so they must check before writing.
     */
    public OutputStream getOutputStream() throws IOException {
        // writing is not supported
        return null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return FileInfoService.getInstance().getFileInfoAsStream(getFileInfo());
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * Readability is fixed here from exists(), so a record that appears later stays unreadable
     * until it is set again. A null record throws NullPointerException on the exists call.
     */
    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        setReadable(fileInfo.exists());
    }
}
