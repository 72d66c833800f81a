package com.torrotix.integration.origami.commons.fileutils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
    Holds the results of a deletion.
    
    Tracks the byte and file counts and the files that could not be deleted.
*/
public class FileDeletionResults
implements Serializable {

    /**
     * The class version for serialization.
     */
    private static final long serialVersionUID = 5408573538445044326L;

    /**
        The number of files deleted.
    */
    public int filesDeleted = 0;
    
    /**
        The number of bytes deleted.
    */
    public long bytesDeleted = 0;

    /**
        List of files that could not be deleted.
    */
    private List failedDeletionFiles = new ArrayList();

    public void addFailedDeletionFile(File file) {
        failedDeletionFiles.add(file);
    }
    
    /**
     * True when no deletion failed, whatever the counts are. A fresh, empty result counts as
     * deleted.
     */
    public boolean isDeleted() {
        return failedDeletionFiles.isEmpty();
    }

    public boolean hasFailedDeletions() {
        return !failedDeletionFiles.isEmpty();
    }

    public int getFailedDeletionCount() {
        return failedDeletionFiles.size();
    }
    
    public File[] getFailedDeletionFiles() {
        // Returns a new array on each call, so changing it does not affect the tracked failures.
        return (File[])failedDeletionFiles.toArray(new File[failedDeletionFiles.size()]);
    }

    /**
     * Merges results with this result, incrementing the totals and adding the
     * failed deletions to this result.
     */
    public void merge(FileDeletionResults results) {
        // A null argument is ignored, so callers can merge a result that may be absent.
        if (results != null) {
            filesDeleted += results.filesDeleted;
            bytesDeleted += results.bytesDeleted;
            failedDeletionFiles.addAll(results.failedDeletionFiles);
        }
    }
    
    /**
     * Adds the totals of the results passed in and replaces the failed
     * deletions with theirs.
     */
    void update(FileDeletionResults results) {
        filesDeleted    += results.filesDeleted;
        bytesDeleted    += results.bytesDeleted;
        // Unlike merge, this replaces the failure list with a copy of the other result's list.
        // Earlier failures held here are dropped, while the counts still add up.
        failedDeletionFiles = new ArrayList(results.failedDeletionFiles);
    }
}
