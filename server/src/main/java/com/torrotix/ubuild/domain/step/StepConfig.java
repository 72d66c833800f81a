package com.torrotix.ubuild.domain.step;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.MetaDataIgnoreEquals;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.PersistentDependent;
import com.torrotix.ubuild.domain.script.PostProcessScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory;
import com.torrotix.ubuild.step.Step;

import java.io.Serializable;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A step config abstract class represents the persisted step config information.
 */
public abstract class StepConfig
extends AbstractPersistent
implements Serializable {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 4272406632845321197L;
    /**
     * Logger.
     */
    protected static final Logger log = Logger.getLogger(StepConfig.class);

    /**
     * Handle to the referenced job config.
     */
    @MetaDataIgnoreEquals
    Handle jobConfigHandle = null;
    /**
     * Resolved job config reference.
     */
    @MetaDataIgnoreEquals
    transient JobConfig jobConfig = null;
    
    /**
     * Sequence of this step in the job config step list
     */
    @MetaDataIgnoreEquals
    int seq = 0;
    
    /**
     * Custom Param values.
     */
    PersistentMap<String, String> customProperties = new PersistentHashMap<String, String>();
    
    /**
     * The associated object is written under the "associated-object" element. When it is a
     * PersistentDependent, this step config is its owner.
     */
    @XMLBasicElement(name = "associated-object", hasSuperfluousContainer = true)
    private Object withStepConfig = null;

    /**
     * Name
     */
    String name = null;

    /**
     * Description
     */
    String description = null;

    /**
     * Ignore my failures flag
     */
    boolean ignoreMyFailures = false;
    
    /**
     * Handle to the PostProcessScript reference.
     */
    Handle postProcessScriptHandle = null;
    /**
     * Resolved PostProcessScript reference.
     */
    private transient PostProcessScript postProcessScript = null;
    
    /**
     * Handle to the Pre-Condition script reference.
     */
    Handle preConditionScriptHandle = StepPreConditionScriptFactory.getInstance().restoreDefaultHandle();
    
    /**
     * Resolved step-pre-condition script reference.
     */
    private transient StepPreConditionScript preConditionScript = null;
    
    /**
     * Duration in milliseconds that a step is allowed to execute before timing out.
     */
    long timeout = 0;
    
    /**
     * Flag that indicates whether or not the step config is active
     */
    boolean active = true;

    /**
     * Flag that indicates whether or not the step will run in preflight in addition to running in the "real" workflow.
     */
    boolean runInPreflight = true;
    /**
     * Flag that indicates whether or not the step will run in preflight only, not the "real" workflow.
     */
    boolean runInPreflightOnly = false;
    /**
     * Flag that indicates whether or not the step is run in parallel in the workflow.
     */
    boolean runInParallel = false;

    /**
     * Constructor.
     *
     * @param withStepConfig the object
     */
    public StepConfig(Object withStepConfig) {
        super();
        this.withStepConfig = withStepConfig;
        // The owner link is set only for PersistentDependent objects. Any other object is just
        // held, and a null leaves nothing to link.
        if (this.withStepConfig instanceof PersistentDependent) {
            ((PersistentDependent) this.withStepConfig).setOwner(this);
        }
    }

    /**
     * This constructor leaves the associated object null and passes isNew straight to the
     * persistent base.
     */
    protected StepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // The exact-class check means an instance of one subclass never equals an instance of
        // another, even with matching field values.
        if (obj != null && 
                obj instanceof StepConfig && 
                this.getClass().equals(obj.getClass()) &&
                ClassMetaData.metaDataEquals(this, obj)) {
            result = true;
        }

        return result;
    }

    public boolean isRunInPreflight() {
        return this.runInPreflight;
    }
    /**
     * Like the other setters here, this calls setDirty only on an actual change, so setting the
     * current value again leaves the config clean.
     */
    public void setRunInPreflight(boolean runInPreflight) {
        if (this.runInPreflight != runInPreflight) {
            setDirty();
            this.runInPreflight = runInPreflight;
        }
    }
    public boolean isRunInPreflightOnly() {
        return this.runInPreflightOnly;
    }
    public void setRunInPreflightOnly(boolean runInPreflightOnly) {
        if (this.runInPreflightOnly != runInPreflightOnly) {
            setDirty();
            this.runInPreflightOnly = runInPreflightOnly;
        }
    }
    public boolean isRunInParallel() {
        return this.runInParallel;
    }
    public void setRunInParallel(boolean runInParallel) {
        if (this.runInParallel != runInParallel) {
            setDirty();
            this.runInParallel = runInParallel;
        }
    }
    
    /**
     * Sets the object associated with this step config. If it is a PersistentDependent,
     * this step config becomes its owner.
     * 
     * @param objectWithStepConfig the object that needs to have a reference to its StepConfig
     */
    public void setObjectWithStepConfig(Object objectWithStepConfig) {
        this.withStepConfig = objectWithStepConfig;
        if (this.withStepConfig instanceof PersistentDependent) {
            ((PersistentDependent) this.withStepConfig).setOwner(this);
        }
    }
    
    public Object getObjectWithStepConfig() {
        return this.withStepConfig;
    }
    
    /**
     * @param jobConfig the jobConfig to set
     */
    public void setJobConfig(JobConfig jobConfig) {
        // The change is detected by handle, not by object. Passing another instance with an equal
        // handle keeps the cached jobConfig and does not mark the config dirty.
        Handle newHandle = Handle.valueOf(jobConfig);
        if (!ObjectUtil.isEqual(newHandle, this.jobConfigHandle)) {
            setDirty();
            this.jobConfigHandle = newHandle;
            this.jobConfig = jobConfig;
        }
    }

    /**
     * @return the jobConfig
     */
    public JobConfig getJobConfig() {
        // jobConfig is transient, so after deserialization it is null and is looked up again from
        // the handle on first access.
        if (this.jobConfig == null && this.jobConfigHandle != null) {
            this.jobConfig = (JobConfig) this.jobConfigHandle.dereference();
        }
        return this.jobConfig;
    }
    
    /**
     * @param seq the seq to set
     */
    public void setSeq(int seq) {
        if (seq != this.seq) {
            setDirty();
            this.seq = seq;
        }
    }

    /**
     * @return the seq
     */
    public int getSeq() {
        return this.seq;
    }
    
    /**
     * Set the step config name.
     * 
     * @param name A String.
     */
    public void setName(String name) {
        // A null, empty or whitespace-only name throws IllegalArgumentException. Names are stored
        // trimmed, so "  Build " is saved as "Build", and setting "Build " again later is not a
        // change.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        String trimmedName = name.trim();
        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            setDirty();
            this.name = trimmedName;
        }
    }

    /**
     * Get the step config name.
     * 
     * @return A String.
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Set the step config description.
     * 
     * @param description A String.
     */
    public void setDescription(String description) {
        if (!ObjectUtils.equals(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * Get the step config description.
     * 
     * @return A String.
     */
    public String getDescription() {
        return this.description;
    }

    public abstract Step buildStep();

    /**
     * Returns wether or not the step config is active
     * 
     * @return true if active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sets the active flag to the passed in value
     * 
     * @param isActive the flag to set on active
     */
    public void setActive(boolean isActive) {
        if (this.active != isActive) {
            setDirty();
            this.active = isActive;
        }
    }
    
    /**
     * Get the step timeout value in milliseconds.
     * 
     * @return A long.
     */
    public long getTimeout() {
        return this.timeout;
    }
    
    /**
     * Returns the timeout in minutes
     */
    public double getTimeoutInMinutes() {
        // Converts milliseconds to minutes, for example 90000 gives 1.5 and 0 gives 0.0.
        return timeout / 60.0 / 1000.0;
    }

    /**
     * Set the step timeout in milliseconds.
     * 
     * @param timeout A long.
     */
    public void setTimeout(long timeout) {
        if (this.timeout != timeout) {
            setDirty();
            this.timeout = timeout;
        }
    }
    
    /**
     * Returns wether or not the execution will stop if this step fails
     * 
     * @return true if the execution can continue if this step does not execute correctly
     */
    public boolean isIgnoreMyFailures() {
        return ignoreMyFailures;
    }

    /**
     * Sets the ignore my failures flag
     * 
     * @param ignoreMyFailures the flag to set if failures are ignored
     */
    public void setIgnoreMyFailures(boolean ignoreMyFailures) {
        if (this.ignoreMyFailures != ignoreMyFailures) {
            setDirty();
            this.ignoreMyFailures = ignoreMyFailures;
        }
    }
    
    /**
     * Gets the step config's PostProcessScript object.  Will return null if the handle is null.
     * 
     * @return the PostProcessScript object
     */
    public PostProcessScript getPostProcessScript() {
        // The script is resolved once and cached. With a null handle this returns null every time.
        if (this.postProcessScript == null && this.postProcessScriptHandle != null) {
            this.postProcessScript = (PostProcessScript) this.postProcessScriptHandle.dereference();
        }
        return this.postProcessScript;
    }

    /**
     * Sets the post process script object, creating a handle to it to be persisted
     * 
     * @param postProcessScript the post process script object
     */
    public void setPostProcessScript(PostProcessScript postProcessScript) {
        Handle postProcessScriptHandle = Handle.valueOf(postProcessScript);
        if (!ObjectUtil.isEqual(postProcessScriptHandle,  this.postProcessScriptHandle)) {
            setDirty();
            this.postProcessScript = postProcessScript;
            this.postProcessScriptHandle = postProcessScriptHandle;
        }
    }
    
    public StepPreConditionScript getPreConditionScript() {
        if (this.preConditionScript == null && this.preConditionScriptHandle != null) {
            this.preConditionScript = (StepPreConditionScript) this.preConditionScriptHandle.dereference();
        }
        return this.preConditionScript;
    }

    /**
     * Sets the step-condition script object, creating a handle to it to be persisted
     * 
     * @param preConditionScript
     */
    public void setPreConditionScript(StepPreConditionScript preConditionScript) {
        Handle preConditionScriptHandle = Handle.valueOf(preConditionScript);
        // As with the job config, equality is judged by handle, so the cached script is replaced
        // only when the handle differs.
        if (!ObjectUtil.isEqual(preConditionScriptHandle,  this.preConditionScriptHandle)) {
            setDirty();
            this.preConditionScript = preConditionScript;
            this.preConditionScriptHandle = preConditionScriptHandle;
        }
    }
    
    /**
     * Sets the step-condition script handle directly; the resolved script is cleared
     * and looked up again from the handle when needed.
     * 
     * @param preConditionScriptHandle
     */
    public void setPreConditionScript(Handle preConditionScriptHandle) {
        if (!ObjectUtil.isEqual(preConditionScriptHandle,  this.preConditionScriptHandle)) {
            setDirty();
            // The cached script is dropped so that the next getPreConditionScript dereferences the
            // new handle rather than returning the old object.
            this.preConditionScript = null;
            this.preConditionScriptHandle = preConditionScriptHandle;
        }
    }

    /**
     * Gets an array of the already resolved referenced persistent objects.
     */
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        // Only references that are already resolved are collected. References still held only as
        // handles are skipped, and nothing is dereferenced here.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(jobConfig);
        helper.addIfNotNull(postProcessScript);
        helper.addIfNotNull(preConditionScript);
        
        return helper.getArray();
    }
    
    public abstract StepConfig duplicate();
    
    /**
     * Duplicate the common attributes shared by any step config.
     * 
     * @param stepConfig The duplicate step config. Some properties will be set on it.
     */
    protected void duplicateCommonAttributes(StepConfig stepConfig) {
        // Values are copied through the setters, so the target is marked dirty wherever they
        // differ. A source with a null or blank name makes setName throw before the remaining
        // attributes are copied.
        stepConfig.setActive(this.isActive());
        stepConfig.setDescription(this.getDescription());
        stepConfig.setIgnoreMyFailures(this.isIgnoreMyFailures());
        stepConfig.setName(this.getName());
        // The getters dereference the script handles on the source, so the copy holds resolved
        // scripts as well as handles.
        stepConfig.setPostProcessScript(this.getPostProcessScript());
        stepConfig.setPreConditionScript(this.getPreConditionScript());
        stepConfig.setRunInParallel(this.isRunInParallel());
        stepConfig.setRunInPreflight(this.isRunInPreflight());
        stepConfig.setRunInPreflightOnly(this.isRunInPreflightOnly());
        stepConfig.setTimeout(this.getTimeout());
        
        stepConfig.getCustomPropertiesMap().putAll(this.getCustomPropertiesMap());
        
        if (this.getObjectWithStepConfig() != null) {
            try {
                // The associated object is copied by calling its public no-argument duplicate
                // method through reflection. If that method is missing or fails, only a warning is
                // logged, and the copy's associated object is left unchanged.
                Method duplicateMethod = this.getObjectWithStepConfig().getClass().getMethod("duplicate");
                
                Object duplicate = duplicateMethod.invoke(this.getObjectWithStepConfig());
                
                // On success, setObjectWithStepConfig makes the copy the owner of the duplicated
                // object when it is a PersistentDependent.
                stepConfig.setObjectWithStepConfig(duplicate);
            }
            catch (Exception e) {
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn("Unable to duplicate associated object: " + e.toString(), e);
                }
            }
            
        }
    }
    
    /**
     * Copy the common attributes shared by any step.
     * 
     * @param step The duplicate step. Some properties will be set on it.
     */
    protected void copyCommonStepAttributes(Step step) {
        // Only sequence, failure handling, parallelism, timeout and post-process script reach the
        // runtime step. Name, description, active and the preflight flags are not copied.
        step.setStepSeq(this.seq);
        step.setIgnoreMyFailures(this.ignoreMyFailures);
        step.setParallelExecution(this.runInParallel);
        step.setTimeout(this.timeout);
        step.setPostProcessScript(getPostProcessScript());
    }
    
    /**
     * Sets the post process script handle directly; the resolved script is cleared
     * and looked up again from the handle when needed.
     * 
     * @param postProcessScriptHandle the post process script handle
     */
    protected void setPostProcessScript(Handle postProcessScriptHandle) {
        if (!ObjectUtil.isEqual(postProcessScriptHandle,  this.postProcessScriptHandle)) {
            setDirty();
            // The cached script is cleared so that getPostProcessScript resolves the new handle
            // the next time it is called.
            this.postProcessScript = null;
            this.postProcessScriptHandle = postProcessScriptHandle;
        }
    }
    
    protected PersistentMap<String, String> getCustomPropertiesMap() {
        return this.customProperties;
    }
}
