/*
 * Accumulates, for one repository user, the change sets credited to them and the file deltas those
 * change sets touched. Each addChangeSet call adds the set's changed-file count, matches its
 * individual changes against the given file deltas by path suffix, and records the matches both
 * per change set and per change. getFilesChangedCausingAnalyticsChanges is the running total that
 * SourceAnalyticTrend sorts users by.
 */
package com.torrotix.ubuild.reporting.analytic;

import com.torrotix.ubuild.reporting.sourcechange.Change;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceAnalyticUserView {
    private final String username;
    private List<SourceChange> changeSetList = new ArrayList<SourceChange>();
    /**
     * Holds, for each change set, the deltas it was matched to; getDeltasFromChangeSet yields null
     * for a change set never added.
     */
    private Map<SourceChange, Collection<SourceAnalyticFileDeltaView>> blcs2fileDeltasMap = new HashMap<SourceChange, Collection<SourceAnalyticFileDeltaView>>();
    private Map<Change, SourceAnalyticFileDeltaView> cs2fileDeltaMap = new HashMap<Change, SourceAnalyticFileDeltaView>();
    public int filesChanged = 0;
    public int filesChangedCausingAnalyticsChanges = 0;

    public SourceAnalyticUserView(String username) {
        this.username = username;
    }

    public void addChangeSet(SourceChange changeSet,
                             SourceAnalyticReport report, 
                             SourceAnalyticReport affectedReport, 
                             SourceAnalyticFileDeltaView[] fileDeltas) {

        changeSetList.add(changeSet);
        // increment the number of files touched by this change set
        Long changedFiles = changeSet.getChangeSet().getChangedFiles();
        // A null count adds nothing; the long is narrowed to int by the compound assignment.
        filesChanged += changedFiles == null ? 0 : changedFiles;

        List<SourceAnalyticFileDeltaView> affectedFileDeltaList = new ArrayList<SourceAnalyticFileDeltaView>();

        // fileDeltas must be non-null. The map is built fresh for each call, so a delta claimed
        // here can be removed without affecting other change sets or the caller's array.
        Map<String, SourceAnalyticFileDeltaView> fileDeltaMap = new HashMap<String, SourceAnalyticFileDeltaView>();
        for (SourceAnalyticFileDeltaView fileDelta : fileDeltas) {
            fileDeltaMap.put(fileDelta.getFilePath(), fileDelta);
        }

        List<Change> changes = SourceChangeReportingFactory.getInstance().getChangesForChangeSet(changeSet.getChangeSet());
        for (Change change : changes) {
        	for (String filePath : fileDeltaMap.keySet()) {
        		if (isMatch(change, filePath)) {
        			// Removing the matched path means each delta is credited at most once per
        			// change set. The break ends the key-set iteration right after the removal,
        			// which would otherwise fail with ConcurrentModificationException.
        			SourceAnalyticFileDeltaView fileDelta = fileDeltaMap.remove(filePath);
        			cs2fileDeltaMap.put(change, fileDelta);
                    affectedFileDeltaList.add(fileDelta);
                    break;
        		}
        	}
        }
        
        // increment the total number of affected files
        filesChangedCausingAnalyticsChanges += affectedFileDeltaList.size();
        blcs2fileDeltasMap.put(changeSet, affectedFileDeltaList);
    }

    /**
     * Determines if the change matches the file.
     * 
     * @param change The change to test.
     * @param analyticsFilePath The analytics file path.
     * @return True if there is a match, false otherwise.
     */
    public boolean isMatch(Change change, String analyticsFilePath) {
        // Backslashes are normalized on both sides before a suffix test, so change path
        // "trunk\src\a\B.java" matches analytics path "src/a/B.java"; a null on either side never
        // matches.
        return change.getChangePath() != null
        		&& analyticsFilePath != null
        		&& change.getChangePath().replace('\\', '/').endsWith(analyticsFilePath.replace('\\', '/'));
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    public int getChangeSetCount() {
        return changeSetList.size();
    }

    public int getFilesChanged() {
        return filesChanged;
    }

    public int getFilesChangedCausingAnalyticsChanges() {
        return filesChangedCausingAnalyticsChanges;
    }

    public SourceChange[] getChangeSets() {
        return changeSetList.toArray(new SourceChange[changeSetList.size()]);
    }

    public SourceAnalyticFileDeltaView[] getDeltasFromChangeSet(SourceChange changeSet) {
        Collection<SourceAnalyticFileDeltaView> fileDeltas = blcs2fileDeltasMap.get(changeSet);
        return fileDeltas == null ? null : fileDeltas.toArray(new SourceAnalyticFileDeltaView[fileDeltas.size()]);
    }

    public SourceAnalyticFileDeltaView getDeltaFromChange(Change change) {
    	return cs2fileDeltaMap.get(change);
    }
}
