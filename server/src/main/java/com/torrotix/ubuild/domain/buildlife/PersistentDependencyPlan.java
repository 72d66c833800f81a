/*
 * Persists a DependencyPlan as warn and fail flags, a conflict message, and two sets of artifact
 * resolves: one for dependencies to skip and one for dependencies to transfer. A new plan built
 * from a DependencyPlan is copied through init. init restores each dependency build life from one
 * of two factories and adds one resolve per artifact set and directory. Setters and add or remove
 * calls mark the object dirty only when a value or set membership changes. Getters return sorted,
 * unmodifiable copies of the sets.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.DependencyConfig;
import com.torrotix.ubuild.codestation.DependencyPlan;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A persistent form of DependencyPlan.
 */
public class PersistentDependencyPlan extends AbstractPersistent {

    private static final long serialVersionUID = 1L;

    boolean warn = false;
    boolean fail = false;
    /**
     * Defaults to true, and nothing in this class changes it.
     */
    boolean transitiveEnabled = true;

    /**
     * Null until set, and init copies it from the source plan.
     */
    String conflictMessage = null;

    /**
     * A resolve goes into this set or transferSet according to its doSkip flag, in both
     * addArtifactResolve and removeArtifactResolve.
     */
    PersistentSet<PersistentDependencyPlanArtifactResolve> skipSet = new PersistentHashSet<PersistentDependencyPlanArtifactResolve>();
    PersistentSet<PersistentDependencyPlanArtifactResolve> transferSet = new PersistentHashSet<PersistentDependencyPlanArtifactResolve>();

    /**
     * Construct a persistent DependencyPlan
     * @throws PersistenceException
     */
    public PersistentDependencyPlan() throws PersistenceException {
        // Passing a null plan skips init, so the plan starts empty with isNew true.
        this(null, true);
    }

    /**
     * Construct a persistent DependencyPlan
     * @param dependencyPlan
     * @param isNew
     * @throws PersistenceException
     */
    public PersistentDependencyPlan(DependencyPlan dependencyPlan, boolean isNew) throws PersistenceException {
        super(isNew);

        // With isNew false, or a null plan, nothing is copied and every field keeps its default.
        if (dependencyPlan != null && isNew) {
            init(dependencyPlan);
        }
    }

    /**
     * Copies through the setters and addArtifactResolve, so each copied value also marks the plan
     * dirty.
     */
    void init(DependencyPlan dependencyPlan) throws PersistenceException {
        setWarn(dependencyPlan.isWarn());
        setFail(dependencyPlan.isFail());
        
        setConflictMessage(dependencyPlan.getConflictMessage());

        for (DependencyConfig config : dependencyPlan.getDependenciesToSkip()) {
            CodestationCompatibleBuildLife depLife;
            // A non-null Codestation project id selects the Codestation factory, and otherwise the
            // build life factory restores the id.
            if (config.getCodestationProjectId() != null) {
                depLife = getCodestationBuildLifeFactory().restore(config.getBuildLifeId());
            }
            else {
                depLife = getBuildLifeFactory().restore(config.getBuildLifeId());
            }
            for (String setName : config.getArtifactSetNames()) {
                // Set names the dependency's project does not know return null and are skipped
                // without error.
                ArtifactSet set = (ArtifactSet) depLife.getCodestationProject().getArtifactSet(setName);
                if (set != null) {
                    // One resolve per directory, so a set with directories "a" and "b" yields two
                    // skip resolves, each with the set's own transitive flag.
                    for (String dir : config.getDirsForArtifactSet(setName)) {
                        addArtifactResolve(new PersistentDependencyPlanArtifactResolve(depLife, set, dir, true, config.isArtifactSetTransitive(setName)));
                    }
                }
            }
        }

        // Same walk as the skip loop, but the resolves are built with doSkip false and so land in
        // transferSet.
        for (DependencyConfig config : dependencyPlan.getDependenciesToTransfer()) {
            CodestationCompatibleBuildLife depLife;
            if (config.getCodestationProjectId() != null) {
                depLife = getCodestationBuildLifeFactory().restore(config.getBuildLifeId());
            }
            else {
                depLife = getBuildLifeFactory().restore(config.getBuildLifeId());
            }
            for (String setName : config.getArtifactSetNames()) {
                ArtifactSet set = (ArtifactSet) depLife.getCodestationProject().getArtifactSet(setName);
                if (set != null) {
                    for (String dir : config.getDirsForArtifactSet(setName)) {
                        addArtifactResolve(new PersistentDependencyPlanArtifactResolve(depLife, set, dir, false, config.isArtifactSetTransitive(setName)));
                    }
                }
            }
        }

    }

    public boolean isTransitiveEnabled() {
        return transitiveEnabled;
    }

    public void setWarn(boolean warn) {
        // Assigning the current value leaves the dirty state untouched.
        if (this.warn != warn) {
            setDirty();
            this.warn = warn;
        }
    }

    public boolean isWarn() {
        return warn;
    }

    public void setFail(boolean fail) {
        if (this.fail != fail) {
            setDirty();
            this.fail = fail;
        }
    }

    public boolean isFail() {
        return fail;
    }


    public String getConflictMessage() {
        return conflictMessage;
    }

    public void setConflictMessage(String conflictMessage) {
        // ObjectUtil.isEqual decides the comparison, and only a changed message marks the plan
        // dirty.
        if (!ObjectUtil.isEqual(this.conflictMessage, conflictMessage) ) {
            setDirty();
            this.conflictMessage = conflictMessage;
        }
    }
    
    public void addArtifactResolve(PersistentDependencyPlanArtifactResolve depConfig) {
        // A resolve already owned by this plan is ignored; otherwise it becomes owned by this plan
        // before going into a set.
        if (!ObjectUtil.isEqual(this, depConfig.getOwner())) {
            depConfig.setOwner(this);
            boolean dirty;
            if (depConfig.isDoSkip()) {
                dirty = skipSet.add(depConfig);
            }
            else {
                dirty = transferSet.add(depConfig);
            }
            // Dirty only when the set reports that it changed, so adding an equal resolve that is
            // already present does not dirty the plan.
            if (dirty) {
                setDirty();
            }
        }
    }

    public void removeArtifactResolve(PersistentDependencyPlanArtifactResolve depConfig) {
        // Only a resolve owned by this plan is removed, and its owner is cleared first.
        if (ObjectUtil.isEqual(this, depConfig.getOwner())) {
            depConfig.setOwner(null);
            boolean dirty;
            // Must read the same doSkip flag used on add, or the resolve would be looked for in
            // the wrong set.
            if (depConfig.isDoSkip()) {
                dirty = skipSet.remove(depConfig);
            }
            else {
                dirty = transferSet.remove(depConfig);
            }
            if (dirty) {
                setDirty();
            }
        }
    }

    public Collection<PersistentDependencyPlanArtifactResolve> getResolvesToSkip() {
        List<PersistentDependencyPlanArtifactResolve> list = new ArrayList<PersistentDependencyPlanArtifactResolve>();
        list.addAll(skipSet);
        // Sorts a copy, so the backing set stays untouched; the order is by build life, then
        // artifact set name, then directory, ignoring case.
        Collections.sort(list, new PersistentDependencyPlanArtifactResolveComparator());
        return Collections.unmodifiableList(list);
    }

    public Collection<PersistentDependencyPlanArtifactResolve> getResolvesToTransfer() {
        List<PersistentDependencyPlanArtifactResolve> list = new ArrayList<PersistentDependencyPlanArtifactResolve>();
        list.addAll(transferSet);
        Collections.sort(list, new PersistentDependencyPlanArtifactResolveComparator());
        return Collections.unmodifiableList(list);
    }
    
    /**
     * init reaches both factories only through these package-private methods, so a subclass in
     * this package can substitute others.
     */
    CodestationBuildLifeFactory getCodestationBuildLifeFactory() {
        return CodestationBuildLifeFactory.getInstance();
    }

    BuildLifeFactory getBuildLifeFactory() {
        return BuildLifeFactory.getInstance();
    }

}
