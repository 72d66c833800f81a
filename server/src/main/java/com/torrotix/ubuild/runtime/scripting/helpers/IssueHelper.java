/*
 * Fetches issues for build lives through IssueReportingFactory: for one build life, for the
 * current one from BuildLifeLookup, or for every build life in a range. The list and array
 * variants wrap one another, so each query is done in one place: getIssues builds on
 * getIssueArray, getIssueArraySince on getIssuesSince, and getIssueViewsWithDependencies on
 * getIssueViewArrayWithDependencies.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.reporting.issue.IssueReportingFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public final class IssueHelper {
    private static final Logger log = Logger.getLogger(IssueHelper.class);
    
    public static Issue[] getIssueArray() {
        return getIssueArray(BuildLifeLookup.getCurrent());
    }

    public static List<Issue> getIssues(BuildLife buildLife) {
        List<Issue> issueList = new ArrayList<Issue>();
        Collections.addAll(issueList, getIssueArray(buildLife));
        return issueList;
    }
    
    /**
     * Any exception from the factory is rethrown unchecked, with the same message and the original
     * as its cause.
     */
    public static Issue[] getIssueArray(BuildLife buildLife) {
        Issue[] issues = null;
        try {
            issues = IssueReportingFactory.getInstance()
                            .getIssuesForBuildLife(buildLife).toArray(new Issue[0]);
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return issues;
    }

    public static Issue[] getIssueArraySince(BuildLife buildLife, BuildLife since) {
        List<Issue> resultList = getIssuesSince(buildLife, since);
        Issue[] result = new Issue[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    /**
     * Joins the issues of each build life that BuildLifeLookup reports for the range. The set
     * keeps an issue once even when several build lives share it, and the returned order is not
     * defined.
     */
    public static List<Issue> getIssuesSince(BuildLife buildLife, BuildLife since) {
        List<Issue> result = new ArrayList<Issue>();
        BuildLife[] buildLifeArray = BuildLifeLookup.getBuildLivesSince(buildLife, since);
        Set<Issue> logSet = new HashSet<Issue>();
        for (BuildLife life : buildLifeArray) {
            logSet.addAll(getIssues(life));
        }
        
        result.addAll(logSet);

        return result;
    }

    public static IssueBuildLifeView[] getIssueViewArrayWithDependencies(BuildLife buildLife, BuildLife since) {
        List<BuildLife> blList = new ArrayList<BuildLife>(Arrays.asList(BuildLifeLookup.getBuildLivesSinceWithDependencies(buildLife, since)));
        // Puts since at the front, so its own issues are included along with those of the later
        // build lives and their dependencies.
        blList.add(0, since);
        IssueBuildLifeView[] views = IssueReportingFactory.getInstance().getIssueBuildLifeViews(blList);
        log.debug("Found IssueBuildLifeViews: " + views.length);
        // Sorted by IssueBuildLifeView.compareTo, which is the order of the issues.
        Arrays.sort(views);
        
        return views;
    }
    
    public static List<IssueBuildLifeView> getIssueViewsWithDependencies(BuildLife buildLife, BuildLife since) {
        List<IssueBuildLifeView> result = new ArrayList<IssueBuildLifeView>();
        Collections.addAll(result, getIssueViewArrayWithDependencies(buildLife, since));
        
        return result;
    }

    /**
     * True when the build life has at least one issue; it fetches the full array to decide.
     */
    public static boolean hasIssues(BuildLife buildLife) {
        return getIssueArray(buildLife).length > 0;
    }

    private IssueHelper() {
    }
}
