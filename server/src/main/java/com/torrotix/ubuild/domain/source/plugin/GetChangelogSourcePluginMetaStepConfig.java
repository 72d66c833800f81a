/*
 * Holds the settings for a changelog step that applies to every source config. It offers four ways
 * to choose where the changelog starts: a fixed date, a date script, a status (held as a handle)
 * or a status script. Its setters keep these mutually exclusive. It also holds a stamp pattern and
 * a flag for persisting changes. Like the cleanup meta config it never builds a step.
 * createChildStepConfig copies every setting into a per-source GetChangelogSourcePluginStepConfig.
 * Fields marked with XMLBasicElement are mapped to the named XML elements.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.source.GetChangelogStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;

import java.util.Date;

@XMLSerializableElement(name = "step-config")
public class GetChangelogSourcePluginMetaStepConfig
    extends StepConfig 
    implements GetChangelogStepConfig, SourcePluginMetaStepConfig {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Kept as a private copy: both setStartDate and getStartDate clone it.
     */
    protected Date startDate = null;
    @XMLBasicElement(name = "start-date-script")
    protected String startDateScript = null;
    @XMLBasicElement(name = "start-status", hasSuperfluousContainer=true)
    protected Handle statusHandle = null;
    /**
     * Transient, so it is not serialized; getStartStatus refills it from statusHandle on demand.
     */
    protected transient Status status = null;
    @XMLBasicElement(name = "start-status-script")
    protected String statusScript = null;
    @XMLBasicElement(name = "start-stamp-pattern")
    protected String stampPattern;
    @XMLBasicElement(name = "persist-changes")
    protected boolean persistingChanges = true; 
    
    public GetChangelogSourcePluginMetaStepConfig() {
        this(true);
    }

    protected GetChangelogSourcePluginMetaStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public void setStartDate(Date revisionsSinceDate) {
        // A non-null date is refused while any other start option is set; null is always accepted
        // and clears the date. For example, with a script set, setStartDate(d) throws, but
        // setStartDateScript(null) followed by setStartDate(d) succeeds.
        if ((revisionsSinceDate != null)
            && (startDateScript != null || statusHandle != null || statusScript != null)
        ) {
            throw new IllegalStateException(
                "Clear the StartDateScript and StartStatus and StartStatusScript first.");
        }
        setDirty();
        // Cloning stops later changes to the caller's Date object from altering this config.
        this.startDate = (revisionsSinceDate == null) ? null : (Date) revisionsSinceDate.clone();
    }
    
    public Date getStartDate() {
        // Returns a copy so callers cannot mutate the stored date.
        return (startDate == null) ? null : (Date) startDate.clone();
    }
    
    public void setStartDateScript(String startDateScript) {
        if ((startDateScript != null)
            && (startDate != null || statusHandle != null || statusScript != null)
        ) {
            throw new IllegalStateException(
                "Clear the StartDate and StartStatus and StartStatusScript first.");
        }
        setDirty();
        this.startDateScript = startDateScript;
    }

    public String getStartDateScript() {
        return startDateScript;
    }

    public void setStartStatus(Handle statusHandle) {
        if ((statusHandle != null) 
            && (startDate != null || startDateScript != null || statusScript != null)
        ) {
            throw new IllegalStateException(
                "Clear the StartDate and StartDateScript and StartStatusScript first.");
        }
        setDirty();
        this.statusHandle = statusHandle;
        // Drops the cached Status so the next getStartStatus dereferences the new handle.
        this.status = null;
    }
    
    @Override
    public void setStartStatus(Status status) {
        if ((status != null) 
            && (startDate != null || startDateScript != null || statusScript != null)
        ) {
            throw new IllegalStateException(
                "Clear the StartDate and StartDateScript and StartStatusScript first.");
        }
        setDirty();
        this.status = status;
        if (status != null) {
            // Keeps the handle in step with the status, since only the handle is persisted.
            this.statusHandle = new Handle(status);
        }
        else {
            this.statusHandle = null;
        }
    }

    @Override
    public Status getStartStatus() {
        // Dereferences the handle at most once; later calls return the cached Status until a
        // setter clears it.
        if ((statusHandle != null) && (status == null)) {
            status = (Status) statusHandle.dereference();
        }
        return status;
    }

    @Override
    public String getStartStampPattern() {
        return stampPattern;
    }

    @Override
    public void setStartStampPattern(String stampPattern) {
        // The config is marked dirty only when the pattern actually changes.
        if (!ObjectUtil.isEqual(this.stampPattern, stampPattern)) {
            setDirty();
            this.stampPattern = stampPattern;
        }
    }
    
    public void setStartStatusScript(String statusScript) {
        if ((statusScript != null)
            && (startDate != null || statusHandle != null || startDateScript != null)
        ) {
            throw new IllegalStateException(
                "Clear the StartDate and Status and StartDateScript first.");
        }
        setDirty();
        this.statusScript = statusScript;
    }

    public String getStartStatusScript() {
        return statusScript;
    }

    /** 
     * @see com.torrotix.ubuild.domain.step.StepConfig#getName()
     */
    @Override
    public String getName() {
        String result = super.getName();
        if (result == null) {
            result = "Get Changelog";
        }
        return result;
    }

    public boolean isPersistingChanges() {
        return persistingChanges;
    }

    public void setPersistingChanges(boolean persistingChanges) {
        // Unlike the stamp pattern setter, this marks the config dirty even when the value is
        // unchanged.
        setDirty();
        this.persistingChanges = persistingChanges;
    }

    /**
     * @see com.torrotix.ubuild.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        // Callers must expand this config through createChildStepConfig instead of building it.
        throw new UnsupportedOperationException(
                "This step should never run, it should generate other steps to run.");
    }
    
    @Override
    public GetChangelogSourcePluginMetaStepConfig duplicate() {
        GetChangelogSourcePluginMetaStepConfig dupe = new GetChangelogSourcePluginMetaStepConfig();
        duplicateCommonAttributes(dupe);
        // The duplicate starts with all four start options null, and the setters allow only one of
        // them to be set. So each copy call below either sets that one value or passes null, and
        // none can trip the exclusivity checks.
        dupe.setPersistingChanges(isPersistingChanges());
        dupe.setStartDate(getStartDate());
        dupe.setStartDateScript(getStartDateScript());
        dupe.setStartStampPattern(getStartStampPattern());
        // The raw handle is copied, so duplicating does not dereference the status.
        dupe.setStartStatus(statusHandle);
        dupe.setStartStatusScript(getStartStatusScript());
        return dupe;
    }
    
    @Override
    public SourcePluginStepConfig createChildStepConfig(SourceConfig sourceConfig) {
        GetChangelogSourcePluginStepConfig childStepConfig = new GetChangelogSourcePluginStepConfig(sourceConfig);
        duplicateCommonAttributes(childStepConfig);
        // For a source named "Core" with no name set, this gives "Get Changelog - Core".
        childStepConfig.setName(getName() + " - " + sourceConfig.getName());
        childStepConfig.setPersistingChanges(isPersistingChanges());
        
        childStepConfig.setStartDate(getStartDate());
        childStepConfig.setStartDateScript(getStartDateScript());
        childStepConfig.setStartStampPattern(getStartStampPattern());
        // As in duplicate, the handle is copied without dereferencing the status.
        childStepConfig.setStartStatus(statusHandle);
        childStepConfig.setStartStatusScript(getStartStatusScript());
        
        // The child takes this config's sequence value, so it keeps the meta step's place in the
        // step order.
        childStepConfig.setSeq(getSeq());
        
        return childStepConfig;
    }
}
