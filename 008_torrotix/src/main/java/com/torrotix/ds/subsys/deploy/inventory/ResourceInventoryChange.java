/*
 * Holds one inventory change that is tied to a resource and to the component process behind it. It
 * adds these to the status, component, version and change type kept by InventoryChange. Both
 * fields are set only in the constructor and only read after that.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.resource.domain.Resource;

public class ResourceInventoryChange extends InventoryChange {

    private Resource resource;
    private ComponentProcess componentProcess;

    /**
     * The four shared values go to the superclass in a different order (status, component,
     * version, change type) from this constructor's own parameter list, so check argument
     * positions when adding a parameter.
     */
    public ResourceInventoryChange(Resource resource, ComponentProcess process,
            Component component, Status status, Version version, ChangeType changeType) {
        super(status, component, version, changeType);
        this.resource = resource;
        this.componentProcess = process;
    }

    public Resource getResource() {
        return this.resource;
    }



    public ComponentProcess getComponentProcess() {
        return this.componentProcess;
    }

    @Override
    public String toString() {
        // Produces one labelled value per line. Because string concatenation prints a null field
        // as the text "null", a missing resource or process still gives six lines.
        return "Resource: " + this.resource
                + "\nComponent: " + this.getComponent()
                + "\nVersion: " + this.getVersion()
                + "\nChangeType: " + this.getChangeType()
                + "\nStatus: " + this.getStatus()
                + "\nComponentProcess: " + this.componentProcess;
    }
}
