/*
 * Holds the settings of a workflow step that attaches a link to a build life: a name, a
 * description and a script for the link URL. buildStep turns these into an AddBuildLifeLinkStep
 * and copies the shared step attributes onto it, while duplicate produces a separate config with
 * the same values.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.link.AddBuildLifeLinkStep;

public class BuildLifeLinkStepConfig extends StepConfig {
    private static final long serialVersionUID = 1L;


    private String linkName = null;
    private String linkDesc = null;
    private String linkUrlScript = null;
    
    
    /**
     * Open constructor.
     */
    public BuildLifeLinkStepConfig() {
        super(null);
    }
    
    protected BuildLifeLinkStepConfig(boolean isNew) {
        super(isNew);
    }
    
    
    @Override
    public Step buildStep() {
        Step result = new AddBuildLifeLinkStep(linkName, linkDesc, linkUrlScript);
        copyCommonStepAttributes(result);
        return result;
    }
    
    public void setLinkName(String linkName) {
        // Each setter marks the config dirty only when the value actually changes, using a
        // null-aware equality check, so setting the same value again does not flag it for saving.
        if (!ObjectUtil.isEqual(this.linkName, linkName)) {
            setDirty();
            this.linkName = linkName;
        }
    }
    
    public String getLinkName() {
        return linkName;
    }
    
    public void setLinkDescription(String linkDesc) {
        if (!ObjectUtil.isEqual(this.linkDesc, linkDesc)) {
            setDirty();
            this.linkDesc = linkDesc;
        }
    }
    
    public String getLinkDescription() {
        return linkDesc;
    }
    
    public void setLinkUrlScript(String linkUrlScript) {
        if (!ObjectUtil.isEqual(this.linkUrlScript, linkUrlScript)) {
            setDirty();
            this.linkUrlScript = linkUrlScript;
        }
    }
    
    public String getLinkUrlScript() {
        return linkUrlScript;
    }
    
    
    @Override
    public String getName() {
        // Falls back to a translated default title when no name has been set.
        return super.getName() != null ? super.getName() : 
                TranslateMessage.translate("Add Build Link");
    }

    @Override
    public BuildLifeLinkStepConfig duplicate() {
        // The copy starts with null fields, so each non-null value copied in below also marks the
        // copy dirty.
        BuildLifeLinkStepConfig dupe = new BuildLifeLinkStepConfig();
        duplicateCommonAttributes(dupe);
        
        dupe.setLinkName(getLinkName());
        dupe.setLinkDescription(getLinkDescription());
        dupe.setLinkUrlScript(getLinkUrlScript());
        
        return dupe;
    }
}
