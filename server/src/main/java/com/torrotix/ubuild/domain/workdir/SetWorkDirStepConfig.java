/*
 * Step configuration that points at a WorkDirScript, holds a flag for releasing prior locks, and
 * builds a SetWorkDirStep from both. The script is kept as a persistent Handle, which is what gets
 * serialized and written to XML. The script object itself is a transient cache, filled by
 * dereferencing the handle on the first getWorkDirScript. Setters mark the config dirty only when
 * the value really changes. duplicate copies the common attributes and both settings into a fresh
 * config.
 */
package com.torrotix.ubuild.domain.workdir;

import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.workdir.SetWorkDirStep;

import org.apache.commons.lang3.ObjectUtils;

@XMLSerializableElement(name = "step-config")
public class SetWorkDirStepConfig extends StepConfig
implements WithWorkDirScript {
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Cache of the dereferenced script. It is null before the first read and after
     * deserialization, and the handle is the value that counts.
     */
    private transient WorkDirScript workDirConfig = null;
    @XMLBasicElement(name = "work-dir-config", hasSuperfluousContainer = true)
    protected Handle workDirConfigHandle = null;
    @XMLBasicElement(name = "release-prior-locks")
    private boolean releasePriorLocks = false;

    //------------------------------------------------------------------------------------------
    public SetWorkDirStepConfig() {
        super(null);
    }

    //------------------------------------------------------------------------------------------
    protected SetWorkDirStepConfig(boolean isNew) {
        super(isNew);
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        // Changes are detected by handle, not by object. Passing another instance with the same
        // handle neither marks the config dirty nor replaces the cached object.
        Handle workDirConfigHandle = Handle.valueOf(workDirConfig);

        // ObjectUtils.equals is null-safe, so clearing an already empty script (null to null) is a
        // no-op.
        if (!ObjectUtils.equals(this.workDirConfigHandle, workDirConfigHandle)) {
            setDirty();
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }

    //------------------------------------------------------------------------------------------
    @Override
    public WorkDirScript getWorkDirScript() {
        // The handle is dereferenced only when no script is cached and a handle exists; with no
        // handle this returns null.
        if (this.workDirConfig == null && this.workDirConfigHandle != null) {
            this.workDirConfig = (WorkDirScript) this.workDirConfigHandle.dereference();
        }
        return this.workDirConfig;
    }

    //------------------------------------------------------------------------------------------
    public boolean isReleasingPriorLocks() {
        return this.releasePriorLocks;
    }

    //------------------------------------------------------------------------------------------
    public void setReleasingPriorLocks(boolean releasePriorLocks) {
        // Marks dirty only on a real change, for example false to true, before the field is
        // assigned.
        if (releasePriorLocks != this.releasePriorLocks) {
            setDirty();
            this.releasePriorLocks = releasePriorLocks;
        }
    }

    //------------------------------------------------------------------------------------------
    @Override
    public Step buildStep() {
        SetWorkDirStep result = new SetWorkDirStep(this);
        // Passes the shared step settings from this config onto the built step.
        copyCommonStepAttributes(result);
        return result;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public String getName() {
        // Falls back to a fixed label when no name has been set in the superclass.
        return super.getName() != null ? super.getName() : "Set Work Dir";
    }

    //------------------------------------------------------------------------------------------
    @Override
    public StepConfig duplicate() {
        // A fresh config starts with no script and the flag false. The setters below therefore
        // mark it dirty only where this config differs from those defaults.
        SetWorkDirStepConfig result = new SetWorkDirStepConfig();
        duplicateCommonAttributes(result);

        // copy working directory scripts
        result.setWorkDirScript(this.getWorkDirScript());

        // copy releasing prior locks
        result.setReleasingPriorLocks(this.isReleasingPriorLocks());

        return result;
    }
}
