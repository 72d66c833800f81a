/*
 * Groups build lives by the change sets they report, so each distinct change set maps to the build
 * lives that carry it. getViews keeps one view per change set in a map and adds every build life
 * that lists that change set to that view. A view's equality, hash, text and ordering all come
 * from its change set alone, so sorting views orders them by change set.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is intended to contain map results for build lives grouped by 
 * change sets reported between those build lives. This class is not persisted.
 */
public final class ChangeSetBuildLifeView implements Comparable<ChangeSetBuildLifeView> {

    /**
     * A build life listing one change set twice is stored once, since views keep build lives in a
     * set. Empty input gives an empty array, and the array follows HashMap order, so callers must
     * sort it themselves.
     */
    protected static ChangeSetBuildLifeView[] getViews(BuildLife[] buildLives) {
        Map<ChangeSet, ChangeSetBuildLifeView> changeSet2view = new HashMap<ChangeSet, ChangeSetBuildLifeView>();
        
        for (BuildLife buildLife : buildLives) {
            SourceChange[] buildLifeChangeSets = buildLife.getChangeSetArray();
            for (SourceChange buildLifeChangeSet : buildLifeChangeSets) {
                ChangeSet changeSet = buildLifeChangeSet.getChangeSet();
                ChangeSetBuildLifeView view = changeSet2view.get(changeSet);
                if (view == null) {
                    view = new ChangeSetBuildLifeView(changeSet);
                    changeSet2view.put(changeSet, view);
                }
                view.addBuildLife(buildLife);
            }
        }
        Collection<ChangeSetBuildLifeView> views = changeSet2view.values();
        return views.toArray(new ChangeSetBuildLifeView[views.size()]);
    }

    private final ChangeSet changeSet;
    /**
     * Being a set, it drops duplicate build lives and keeps no insertion order.
     */
    private transient Set<BuildLife> buildLifeSet = new HashSet<BuildLife>();

    ChangeSetBuildLifeView(ChangeSet changeSet) {
        if (changeSet == null) {
            throw new NullPointerException("ChangeSet is required");
        }
        this.changeSet = changeSet;
    }

    public ChangeSet getChangeSet() {
        return this.changeSet;
    }
    
    public List<BuildLife> getBuildLives() {
        List<BuildLife> buildLifeList = new ArrayList<BuildLife>();
        buildLifeList.addAll(buildLifeSet);
        // A fresh copy is sorted by name on each call, so callers can change the list without
        // touching the view.
        Collections.sort(buildLifeList, new Persistent.NameComparator());
        return buildLifeList;
    }

    protected void addBuildLife(BuildLife buildLife) {
        buildLifeSet.add(buildLife);
    }

    /**
     * Unlike getBuildLives, this array comes out in unsorted set order.
     */
    public BuildLife[] getBuildLifeArray() {
        return buildLifeSet.toArray(new BuildLife[buildLifeSet.size()]);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // The exact class check and the change-set-only comparison keep equals consistent with
        // hashCode.
        if (obj != null && obj.getClass() == this.getClass()) {
            ChangeSetBuildLifeView view = (ChangeSetBuildLifeView) obj;
            result = this.changeSet.equals(view.getChangeSet());
        }
        return result;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return 8 * this.changeSet.hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.changeSet.toString();
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(ChangeSetBuildLifeView view) {
        // Delegating to ChangeSet ordering is what makes Arrays.sort on views order them by change
        // set.
        return this.getChangeSet().compareTo(view.getChangeSet());
    }
}
