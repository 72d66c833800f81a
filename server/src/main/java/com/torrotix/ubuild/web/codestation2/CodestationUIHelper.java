package com.torrotix.ubuild.web.codestation2;

import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.integration.origami.commons.fileutils.filelister.FileType;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.common.Hash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper methods for the Codestation Web UI. Builds data for JSON
 * to be rendered in the UI for Artifact browsing. 
 * 
 */
public class CodestationUIHelper {

    /**
     * Get the Artifacts in a repository from a certain path
     * 
     * @param repository - the repository to scan
     * @param pathPrefix - the path prefix
     * @param startIndex - the starting index of files
     * @param numPerPage - the max number of correct files to return per query
     */
    public static Map<String, Object> getArtifactEntries(Repository repository, String pathPrefix, int startIndex, int numPerPage) {
        // Counts every regular file under the prefix, not just the returned page. It is reported
        // as totalRecords.
        int entryCount = 0;
        List<Map<String, Object>> entryDataList = new ArrayList<Map<String, Object>>();
        
        if (repository != null) {
            try {
                ChangeSet changeSet = repository.getLatestChangeSet();
    
                // A repository with no change set yet (no files uploaded) reads as empty.
                PathEntry[] changeSetEntries = (changeSet == null) ? new PathEntry[0] : changeSet.getEntries();
                // Sorted case-insensitively in place so page boundaries stay consistent from one
                // call to the next.
                Arrays.sort(changeSetEntries, new Comparator<PathEntry>() {
                    @Override
                    public int compare(PathEntry e1, PathEntry e2) {
                        return e1.getPath().compareToIgnoreCase(e2.getPath());
                    }
                });
    
                for (PathEntry entry : changeSetEntries) {
                    String path = entry.getPath();
                    // Plain prefix match. With prefix "lib/", the path "lib/a.jar" is listed as
                    // "a.jar".
                    if (path.startsWith(pathPrefix)) {
                        // Directories and other entry types are neither counted nor returned.
                        if (FileType.REGULAR.equals(entry.getType())) {
                            entryCount++;
                            // startIndex is the number of files skipped. With startIndex 20 and
                            // numPerPage 10, files 21–30 are returned. The loop keeps going after
                            // the page fills so the total stays exact.
                            if (entryCount > startIndex &&
                                    entryDataList.size() < numPerPage) {
                                Map<String, Object> entryData = new HashMap<String, Object>();
                                entryData.put("file_name", path.substring(pathPrefix.length()));
                                entryData.put("size", FileUtils.getNearestBytes(entry.getLength()));
    
                                List<String> hashes = new ArrayList<String>();
                                for (Hash hash : entry.getAllHashes()) {
                                    hashes.add(hash.toString());
                                }
                                entryData.put("hashes", hashes);
                                entryData.put("last_modified",
                                        DateHelper.getInstance().getLongDateTimeFormat().format(entry.getLastModified()));
    
                                entryDataList.add(entryData);
                            }
                        }
                    }
                }
            }
            finally {
                // The repository is closed even if reading fails. A null repository gives an empty
                // result with totalRecords 0.
                repository.close();
            }
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("startIndex", startIndex);
        result.put("totalRecords", entryCount);
        result.put("results", entryDataList);

        return result;
    }
}
