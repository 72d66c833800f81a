package com.torrotix.codestation2.client;

import com.torrotix.integration.origami.commons.fileutils.filelister.TypedFile;

import java.util.ArrayList;
import java.util.List;

/**
 * One upload request's worth of files, with the timestamps to send along.
 */
class FilesToPublish {

    private final List<TypedFile> typedFiles = new ArrayList<TypedFile>();
    private final StringBuilder timestampContent = new StringBuilder();

    void addTypedFile(TypedFile file) {
        typedFiles.add(file);
    }

    /**
     * Records a path's modification time as a line "path time".
     */
    void addFileTimestamp(String path, long lastModified) {
        timestampContent.append(path).append(' ').append(lastModified).append('\n');
    }

    List<TypedFile> getTypedFiles() {
        return typedFiles;
    }

    String getTimestampContent() {
        return timestampContent.toString();
    }

    int size() {
        return typedFiles.size();
    }

    boolean isEmpty() {
        return typedFiles.isEmpty();
    }
}
