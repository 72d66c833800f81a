/*
 * Holds the fixed set of five lockable resource types as constants, plus a registry list filled
 * once in a static block that backs both listing and case-insensitive lookup by name.
 */
package com.torrotix.ubuild.domain.lock;

import com.torrotix.commons.locking.ResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List of resource types that can be locked.
 *
 */
public class ResourceTypes {
    public static final ResourceType AGENT = new ResourceType("agent");
    public static final ResourceType AGENT_POOL = new ResourceType("agentpool");
    public static final ResourceType GENERIC = new ResourceType("generic");
    public static final ResourceType WORK_DIR = new ResourceType("workdir");
    public static final ResourceType BUILD_LIFE = new ResourceType("buildlife");

    /**
     * Registration order here (agent, buildlife, agentpool, generic, workdir) is the order
     * getResourceTypes returns, which differs from the order the constants are declared in.
     */
    private static final List<ResourceType> typeList = new ArrayList<ResourceType>();
    
    static {
        typeList.add(AGENT);
        typeList.add(BUILD_LIFE);
        typeList.add(AGENT_POOL);
        typeList.add(GENERIC);
        typeList.add(WORK_DIR);
    }

    public static List<ResourceType> getResourceTypes() {
        // Read-only view, so callers that add or remove get UnsupportedOperationException.
        return Collections.unmodifiableList(typeList);
    }

    public static ResourceType forName(String typeName) {
        ResourceType result = null;
        for (ResourceType type : typeList) {
            // The first match wins, so "WorkDir" finds WORK_DIR; a null or unknown name never
            // matches and yields null.
            if (type.getName().equalsIgnoreCase(typeName)) {
                result = type;
                break;
            }
        }
        return result;
    }
    
    private ResourceTypes() {
    }
}
