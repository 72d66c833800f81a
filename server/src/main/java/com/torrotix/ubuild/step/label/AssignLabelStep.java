/*
 * Attaches a label to the current build life and, depending on the cascade mode, to the build
 * lives it depends on. The label comes from a persistent handle or from a name resolved through
 * ParameterResolver at run time. A name with no stored label creates and commits a new one.
 * execute gets its targets from buildBuildLifeArray, then locks, reloads, labels and commits each
 * one before reporting success to the callback. Any failure other than StepExecutionException is
 * wrapped in one.
 */
package com.torrotix.ubuild.step.label;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.label.AssignLabelCascadeMode;
import com.torrotix.ubuild.domain.label.Label;
import com.torrotix.ubuild.domain.label.LabelFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public class AssignLabelStep extends Step {
    /*
     * Class Data
     */
    private static final Logger log = Logger.getLogger(AssignLabelStep.class);

    private static final long serialVersionUID = 1L;

    /*
     * Instance Data
     */
    private String labelName;
    
    /**
     * Set only by the handle constructor, while labelName is set only by the name constructor, so
     * exactly one of the two is non-null after construction.
     */
    private Handle labelHandle;
    
    /**
     * Package-private and defaulting to NONE, so only the current build life is labelled unless
     * setCascadeMode is called.
     */
    AssignLabelCascadeMode cascadeMode = AssignLabelCascadeMode.NONE;

    
    /**
     * @param label Label name
     */
    public AssignLabelStep(String label) {
        if (label == null) {
            throw new IllegalArgumentException("Label name is required by the " +
                    "AssignLabelStep.");
        }
        this.labelName = label;
    }
    
    /**
     * @param labelHandle Label handle
     */
    public AssignLabelStep(Handle labelHandle) {
        if (labelHandle == null) {
            throw new IllegalArgumentException("Label is required by the " +
                    "AssignLabelStep.");
        }
        this.labelHandle = labelHandle;
    }
    
    public void setCascadeMode(AssignLabelCascadeMode cascadeMode) {
        // A null mode would match no branch in buildBuildLifeArray and end in its
        // IllegalStateException, so it is refused here instead.
        Validate.notNull(cascadeMode, "Cascade mode can not be null");
        this.cascadeMode = cascadeMode;
    }
    
    public AssignLabelCascadeMode getCascadeMode() {
        return cascadeMode;
    }
    
    public void execute(StepExecutionCallback callback)
            throws StepExecutionException {

        try {
            UnitOfWork uow = UnitOfWork.getCurrent();

            BuildLife buildLife = BuildLifeLookup.getCurrent();
            if (buildLife == null) {
                throw new StepExecutionException("No build life found to assign label to.");
            }
    
            Label label = null;
            // The handle takes precedence. If it dereferences to null, the name branch is tried,
            // but the handle constructor leaves labelName null, so execution falls through to the
            // "No label defined" exception.
            if (labelHandle != null) {
                label = (Label) labelHandle.dereference();
            }
            
            if (label == null && !StringUtil.isEmpty(labelName)) {
                // The name may contain parameter references. If they resolve to nothing, the step
                // fails rather than creating a label with an empty name.
                String resolvedLabelName = ParameterResolver.resolveToNull(labelName);
                if (StringUtil.isEmpty(resolvedLabelName)) {
                    throw new StepExecutionException("No label defined by label name to assign.");
                }
                
                label = LabelFactory.getInstance().restoreForName(resolvedLabelName);
                if (label == null) {
                    // The new label is committed before any build life is touched, so it persists
                    // even if labelling fails later.
                    label = new Label(resolvedLabelName);
                    label.store();
                    uow.commit();
                }
            }

            if (label == null) {
                throw new StepExecutionException("No label defined to assign.");
            }

            // Each build life gets its own commit, so a failure part-way leaves the earlier ones
            // labelled.
            for (CodestationCompatibleBuildLife ccbl : buildBuildLifeArray(buildLife)) {
                if (!(ccbl instanceof BuildLife)) {
                    continue;
                }
                BuildLife bl = (BuildLife) ccbl; 
                // The reloaded, locked instance replaces bl, so the label is added to that copy
                // and not to the stale one.
                bl = uow.lockAndReload(bl);
                bl.addLabel(label);
                uow.commit();
                String blDescription = bl.getId() + " of " + bl.getCodestationProject().getName();
                log.info("Successfully assigned label '" + label.getName() + 
                        "' to build life " + blDescription);
            }
    
            callback.executionComplete(JobStatusEnum.SUCCESS);
        }
        catch (StepExecutionException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new StepExecutionException(t.getMessage(), t);
        }
    }
    
    /**
     * NONE gives just the given build life, DEPENDENCIES_DIRECT adds its immediate dependencies,
     * and DEPENDENCIES_CASCADE gives the transitive closure. The LinkedHashSet keeps insertion
     * order and drops duplicates. For example, if A depends on B and C and both depend on D,
     * DIRECT yields A, B, C and CASCADE yields A, B, D, C.
     */
    protected CodestationCompatibleBuildLife[] buildBuildLifeArray(BuildLife buildLife) {
        Set<CodestationCompatibleBuildLife> result = new LinkedHashSet<CodestationCompatibleBuildLife>();
        if (getCascadeMode() == AssignLabelCascadeMode.NONE) {
            result.add(buildLife);
        } else if (getCascadeMode() == AssignLabelCascadeMode.DEPENDENCIES_DIRECT) {
            result.add(buildLife);
            Collections.addAll(result, buildLife.getDependencyBuildLifeArray());
        } else if (getCascadeMode() == AssignLabelCascadeMode.DEPENDENCIES_CASCADE) {
            buildBuildLifeSet(buildLife, result);
        } else {
            throw new IllegalStateException("Unknown Cascade Mode " + getCascadeMode());
        }
        return result.toArray(new CodestationCompatibleBuildLife[0]);
    }
    
    protected void buildBuildLifeSet(CodestationCompatibleBuildLife buildLife, Set<CodestationCompatibleBuildLife> deps) {
        // A false return from add means the build life was already visited, so its dependencies
        // are skipped. This avoids relabelling shared dependencies and stops endless recursion on
        // cycles.
        if (deps.add(buildLife)) {
            for (CodestationCompatibleBuildLife bl : buildLife.getDependencyBuildLifeArray()) {
                buildBuildLifeSet(bl, deps);
            }
        }
    }
}
