/*
 * Represents a component process owned either by a component or by a component template. Its store
 * path is built from whichever parent id is set plus its own id. When safe edit is on, setAsLatest
 * copies this content into the matching draft and saves the draft instead of using the base
 * behaviour.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.vc.Session;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;

import java.util.UUID;

import org.apache.log4j.Logger;

public class PromotedComponentProcess 
        extends AbstractComponentProcess
        implements ComponentProcess {

    private static final long serialVersionUID = 1277351371879496831L;

    public static final String METADATA_TYPE = "componentProcess";

    private static final Logger log = Logger.getLogger(ComponentProcess.class);

    /**
     * Used when restoring from the store: restoreName and clearing the dirty flag keep a freshly
     * loaded process from being seen as modified.
     */
    protected PromotedComponentProcess(UUID id, String name) {
        super(id);
        super.restoreName(name);
        getPersistenceData().setDirty(false);
    }
    
    protected PromotedComponentProcess(Component component, String name) {
        componentId = component.getId();
        setName(name);
        // The path can only be computed once componentId is set, because getProcessPath derives it
        // from that parent id.
        getPersistenceData().setPath(getProcessPath());        
    }
    
    protected PromotedComponentProcess(ComponentTemplate componentTemplate, String name) {
        componentTemplateId = componentTemplate.getId();
        setName(name);
        getPersistenceData().setPath(getProcessPath());        
        getPersistenceData().setDirty(false);
        getPersistenceData().setDirty(true);
    }

    @Override
    public void setAsLatest() {
        if (Features.isSafeEditEnabled()) {
            DraftComponentProcess draftProcess = getFactory().getDraftComponentProcessForId(this.getId());
            Session sess = VCUtil.getInstance().getSession();
            getFactory().copyPromotedProcessToDraft(this, draftProcess);
            draftProcess.getPersistenceData().setDirty(true);
            sess.saveOrUpdate(draftProcess);
        }
        else {
            super.setAsLatest();
        }
    }
    


    @Override
    public String getProcessPath() {
        // The template id is checked first, so a process with both ids set gets the template path;
        // one with neither causes an IllegalStateException.
        if (componentTemplateId != null) {
            return "componentTemplates/" + componentTemplateId + "/processes/" 
                + getId();
        }
        else if (componentId != null) {
            return "components/" + componentId + "/processes/" 
                + getId();
        }
        else {
            throw new IllegalStateException("Cannot have a process without a parent");
        }
    }

    private ComponentProcessFactory getFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
}
