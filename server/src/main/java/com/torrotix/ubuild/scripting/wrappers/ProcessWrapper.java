/*
 * Script view of a Workflow: its project, the source configurations of its build profile, and one
 * merged property map.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.workflow.Workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessWrapper extends WrapperBase {
    
    private final Workflow process;

    public ProcessWrapper(Workflow process) {
        super(process);
        this.process = process;
    }

    public ProjectWrapper getProject() {
        return new ProjectWrapper(process.getProject());
    }
    
    /**
     * The array matches the build profile's list in size and order, with one new
     * SourceConfigWrapper per entry; an empty list gives an empty array.
     */
    public SourceConfigWrapper[] getSourceConfigs() {
        List<SourceConfig> sourceConfigs = process.getBuildProfile().getSourceConfigs();
        SourceConfigWrapper[] wrappers = new SourceConfigWrapper[sourceConfigs.size()];

        for (int i = 0; i < sourceConfigs.size(); i++) {
            SourceConfigWrapper wrapper = new SourceConfigWrapper(sourceConfigs.get(i));
            wrappers[i] = wrapper;
        }

        return wrappers;
    }
    
    public Map<String,String> getProperties() {
        Map<String, String> properties = new HashMap<String, String>();
        // Property values go in first and defined properties second, so a name present in both
        // ends up with the defined property's value.
        properties.putAll(getPropertyValues(process));
        properties.putAll(getProperties(process));
        return properties;
    }
}
