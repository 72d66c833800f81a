/*
 * Property interface type whose instances sort by name. compareTo uses case-sensitive
 * String.compareTo, so "Zebra" sorts before "apple"; a null or different-class argument compares
 * as 0.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;

public class WorkflowPropertyTypeEnum extends PropertyInterfaceTypeEnum implements Comparable {
    
    private static final long serialVersionUID = 1L;

    private WorkflowPropertyTypeEnum(String name, int type, boolean allowActions) {
        super(name, type, allowActions);
    }

    @Override
    public int compareTo(Object obj) {
        int result = 0;
        
        if (obj != null && obj instanceof WorkflowPropertyTypeEnum) {
            WorkflowPropertyTypeEnum type = (WorkflowPropertyTypeEnum) obj;
            result = this.getName().compareTo(type.getName());
        }
        
        return result;
    }
}
