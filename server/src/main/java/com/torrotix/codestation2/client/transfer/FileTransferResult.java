/*
 * Holds an unmodifiable view of the target-to-files map and the duration, and logs one debug line
 * per target at construction when given a logger.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The files a transfer wrote into each target and how long it took.
 */
public class FileTransferResult {

    private final Map<File, List<File>> target2files;
    private final long duration;

    public FileTransferResult(Map<File, List<File>> target2files, long duration, Logger logger) {
        // A view, not a copy: later changes to the caller's map show through.
        this.target2files = Collections.unmodifiableMap(target2files);
        this.duration = duration;
        if (logger != null) {
            for (Map.Entry<File, List<File>> entry : target2files.entrySet()) {
                // Every target's line reports the same total duration, not a per-target time.
                logger.debug("Transferred " + entry.getValue().size() + " files to " + entry.getKey()
                        + " in " + duration + " ms");
            }
        }
    }

    public Map<File, List<File>> getTarget2Files() {
        return target2files;
    }

    /**
     * @return milliseconds.
     */
    public long getDuration() {
        return duration;
    }
}
