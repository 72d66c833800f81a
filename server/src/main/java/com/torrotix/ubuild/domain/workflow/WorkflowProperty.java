/*
 * Workflow-level property definition, serialized as a "property" XML element, that keeps build
 * configurations in step when it is renamed and can produce a copy of itself.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;

import org.apache.commons.lang3.StringUtils;

@XMLSerializableElement(name = "property")
public class WorkflowProperty extends ProcessLevelPropertyTemplate {
    
    private static final long serialVersionUID = 1L;

    WorkflowProperty() {
    }
    
    public WorkflowProperty(String name, PropertyInterfaceTypeEnum interfaceType) {
        super(name, interfaceType);
    }
    
    @Override
    public void setName(String name) {
        // rename the property in any build configurations that set it
        if (!StringUtils.equals(name, getName())) {
            // On a real rename, each build configuration in the owning workflow's build profile
            // that holds a value under the old name gets that value moved to the new name, keeping
            // this property's secure flag. getName() still returns the old name here because
            // super.setName runs last. The owner must be a Workflow, or the cast fails.
            Workflow workflow = (Workflow) getOwner();
            BuildProfile profile = workflow.getBuildProfile();
            if (profile != null) {
                for (BuildConfiguration buildConfig : profile.getBuildConfigurations()) {
                    if (buildConfig.isContainsProperty(getName())) {
                        buildConfig.setProperty(name,  buildConfig.getProperty(getName()), isSecure());
                        buildConfig.removeProperty(getName());
                    }
                }
            }
        }

        super.setName(name);
    }

    public WorkflowProperty duplicate() {
        // Builds a fresh instance with the same name and interface type, then the superclass
        // copies the remaining shared attributes onto it.
        WorkflowProperty dupe = new WorkflowProperty(getName(), getInterfaceType());
        super.copyCommonAttributes(dupe);
        
        return dupe;
    }
}
