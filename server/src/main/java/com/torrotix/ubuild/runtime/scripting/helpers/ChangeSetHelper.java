package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static lookup class.
 */
public final class ChangeSetHelper {
    
    public static ChangeSet[] getChangeSetArray() {
        // Requires a current build life. When BuildLifeLookup.getCurrent returns null, this fails
        // with a NullPointerException.
        return getChangeSetArray(BuildLifeLookup.getCurrent());
    }

    public static ChangeSet[] getChangeSetArray(Issue issue) {
        try {
            // Any failure, checked or not, is rethrown wrapped in a RuntimeException.
            return SourceChangeReportingFactory.getInstance().getChangeSetsForIssue(issue).toArray(new ChangeSet[0]);
        } 
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public static List<ChangeSet> getChangeSets(BuildLife buildLife) {
        // Copied into an ArrayList so callers can add or remove entries, which the fixed-size
        // Arrays.asList list does not allow.
        return new ArrayList<ChangeSet>(Arrays.asList(getChangeSetArray(buildLife)));
    }

    public static ChangeSet[] getChangeSetArray(BuildLife buildLife) {
        SourceChange[] blChangeSets = buildLife.getChangeSetArray();
        // One entry per source change, in the same order and without de-duplication.
        ChangeSet[] changeSets = new ChangeSet[blChangeSets.length];
        for (int i = 0; i < blChangeSets.length; i++) {
            changeSets[i] = blChangeSets[i].getChangeSet();
        }
        return changeSets;
    }

    /**
     * Collect the set of all change sets that are reachable from the current
     * build life to the transitive dependent build lives.
     */
    public static Set<ChangeSet> getChangeSetsWithDependencies(BuildLife buildLife) {
        // The set merges change sets shared between the build life and its dependencies.
        Set<ChangeSet> changeSetSet = new HashSet<ChangeSet>();
        changeSetSet.addAll(getChangeSets(buildLife));
        for (CodestationCompatibleBuildLife depBuildLife : DependencyHelper.getDependenciesRecursively(buildLife)) {
            if (depBuildLife instanceof BuildLife) {
                changeSetSet.addAll(getChangeSets((BuildLife)depBuildLife));
            }
        }
        return changeSetSet;
    }


    /**
     * Collect the set of all change sets that are reachable from the current
     * build life to the transitive dependent build lives that are also within
     * the same staging request batch.
     */
    public static Set<ChangeSet> getChangeSetsWithDependenciesInContext(BuildLife buildLife) {
        Set<ChangeSet> changeSetSet = new HashSet<ChangeSet>();
        // The batch id of buildLife's originating request must be non-null. A dependency is kept
        // only when its originating request has an equal batch id, so one with a null id is left
        // out. buildLife's own change sets are always included.
        Long contextId = buildLife.getOriginatingRequest().getRequestBatchId();
        changeSetSet.addAll(getChangeSets(buildLife));
        for (CodestationCompatibleBuildLife depBuildLife : DependencyHelper.getDependenciesRecursively(buildLife)) {
            if (depBuildLife instanceof BuildLife) {
                Long depContextId = ((BuildLife)depBuildLife).getOriginatingRequest().getRequestBatchId();
                if (contextId.equals(depContextId)) {
                    changeSetSet.addAll(getChangeSets((BuildLife)depBuildLife));
                }
            }
        }
        return changeSetSet;
    }


    /**
     * Collect the sorted change sets of the build lives from the given
     * build life back to the since build life, as an array.
     */
    public static ChangeSet[] getChangeSetArraySince(BuildLife buildLife, BuildLife since) {
        List<ChangeSet> resultList = getChangeSetsSince(buildLife, since);
        ChangeSet[] result = new ChangeSet[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Collect the sorted, distinct change sets of the build lives from the
     * given build life back to the since build life.
     */
    public static List<ChangeSet> getChangeSetsSince(BuildLife buildLife, BuildLife since) {
        List<ChangeSet> result = new ArrayList<ChangeSet>();
        // since itself is excluded, and an empty list results when both are the same build life. A
        // since that started later throws IllegalArgumentException.
        BuildLife[] buildLifeArray = BuildLifeLookup.getBuildLivesSince(buildLife, since);
        
        Set<ChangeSet> logSet = new HashSet<ChangeSet>();
        for (BuildLife element : buildLifeArray) {
            logSet.addAll(getChangeSets(element));
        }
        result.addAll(logSet);

        // Sorting happens after the set removes duplicates, using ChangeSet's natural order.
        Collections.sort(result);

        return result;
    }
    
    /**
     * Collect the set of change sets from the current build life
     * back to the given build life.
     * It will additionally collect the change sets for all the
     * transitive dependency build lives.
     */
    public static ChangeSetBuildLifeView[] getChangeSetViewArrayWithDependencies(BuildLife buildLife, BuildLife since) {
        BuildLife[] blArray = BuildLifeLookup.getBuildLivesSinceWithDependencies(buildLife, since);
        ChangeSetBuildLifeView[] views = ChangeSetBuildLifeView.getViews(blArray);
        // Sorted by change set, because getViews returns the views in no particular order.
        Arrays.sort(views);
        return views;
    }

    public static boolean hasChanges(BuildLife buildLife) {
        return buildLife.getChangeSetArray().length > 0;
    }

    private ChangeSetHelper() {
        // nothing to do
    }
}
