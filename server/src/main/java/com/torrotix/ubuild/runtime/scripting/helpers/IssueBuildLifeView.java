/*
 * Pairs one issue with the set of build lives it was found in. Equality, hash code, ordering and
 * string form all come from the issue alone, so two views of the same issue are equal whatever
 * build lives they hold. getViews hands an array of build lives to IssueReportingFactory to
 * produce the views.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.reporting.issue.IssueReportingFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class IssueBuildLifeView
        implements Comparable<IssueBuildLifeView> {
    private final Issue issue;

    protected static IssueBuildLifeView[] getViews(BuildLife[] blArray) {
        return IssueReportingFactory.getInstance().getIssueBuildLifeViews(Arrays.asList(blArray));
    }

    /**
     * Duplicates are dropped by the set, so adding the same build life twice lists it once.
     */
    private transient Set<BuildLife> buildLifeSet = new HashSet<BuildLife>();
    
    /**
     * A null issue is rejected here, so equals, hashCode, compareTo and toString can dereference
     * it without checks.
     */
    public IssueBuildLifeView(Issue issue) {
        if (issue == null) {
            throw new NullPointerException("Issue is required");
        }
        this.issue = issue;
    }

    public Issue getIssue() {
        return issue;
    }

    /**
     * Returns a new list sorted with Persistent.NameComparator, so changing it does not alter the
     * view. getBuildLifeArray, by contrast, returns the build lives in set order.
     */
    public List<BuildLife> getBuildLives() {
        List<BuildLife> blList = new ArrayList<BuildLife>();
        blList.addAll(buildLifeSet);
        Collections.sort(blList, new Persistent.NameComparator());

        return blList;
    }

    public void addBuildLife(BuildLife buildLife) {
        buildLifeSet.add(buildLife);
    }

    public BuildLife[] getBuildLifeArray() {
        return buildLifeSet.toArray(new BuildLife[buildLifeSet.size()]);
    }

    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj != null) {
            if (obj.getClass() == this.getClass()) {
                IssueBuildLifeView view = (IssueBuildLifeView) obj;
                result = this.issue.equals(view.getIssue()); 
            }
        }
        return result;
    }

    public int hashCode() {
        return this.issue.hashCode() * 8;
    }
    
    public String toString() {
        return this.issue.toString();
    }

    public int compareTo(IssueBuildLifeView view) {
        return this.issue.compareTo(view.getIssue());
    }
}
