/*
 * Fixed set of three workflow priorities, each carrying a display color string and an integer
 * weight: HIGH is 1, NORMAL 0 and LOW -1. The weight doubles as the id used for lookup and as the
 * ordering key in compareTo and compare.
 */
package com.torrotix.ubuild.domain.workflow;

import java.util.List;

import org.apache.commons.lang.enums.Enum;

public class WorkflowPriorityEnum extends Enum implements java.lang.Comparable {
    
	private static final long serialVersionUID = 1L;
	public static final WorkflowPriorityEnum HIGH = new WorkflowPriorityEnum("High", "#ff0000", 1);
    public static final WorkflowPriorityEnum NORMAL = new WorkflowPriorityEnum("Normal", "#ffffff", 0);
    public static final WorkflowPriorityEnum LOW = new WorkflowPriorityEnum("Low", "#d0d0d0", -1);
    
    /**
     * Looks a priority up by its registered name, such as "Normal", through the commons-lang Enum
     * registry; an unknown name gives null.
     */
    public static WorkflowPriorityEnum getEnum(String name) {
        return (WorkflowPriorityEnum) Enum.getEnum(WorkflowPriorityEnum.class, name);
    }
    
    /**
     * Scans the registered priorities for one whose weight equals id, so getEnum(-1) yields LOW;
     * any id outside -1 to 1 returns null.
     */
    public static WorkflowPriorityEnum getEnum(int id) {
        List priorityList = Enum.getEnumList(WorkflowPriorityEnum.class);
        for (int i = 0; i < priorityList.size(); i++) {
            WorkflowPriorityEnum priority = (WorkflowPriorityEnum) priorityList.get(i);
            if (id == priority.getId()) {
                return priority;
            }
        }
        return null;
    }
    
    private final String color;
    private int weight = 0;
    
    private WorkflowPriorityEnum(String name, String color, int weight) {
        super(name);
        this.color = color;
        this.weight = weight;
    }
    
    public String getColor() {
        return color;
    }

    public boolean isHigh() {
        return this.equals(HIGH);
    }

    public boolean isNormal() {
        return this.equals(NORMAL);
    }

    public boolean isLow() {
        return this.equals(LOW);
    }

    public int getId() {
        return weight;
    }
    
    /**
     * Orders by weight, so LOW < NORMAL < HIGH; a null or non-priority argument compares as 0, as
     * if equal.
     */
    public int compareTo(Object obj) {
        int result = 0;
        
        if (obj != null && obj instanceof WorkflowPriorityEnum) {
            WorkflowPriorityEnum priority = (WorkflowPriorityEnum) obj;
            if (weight > priority.weight) {
                result = 1;
            }
            else if (weight < priority.weight) {
                result = -1;
            }
        }
        return result;
    }
    
    /**
     * Returns the higher-weighted of the two: NORMAL.compare(HIGH) gives HIGH and
     * HIGH.compare(null) gives HIGH; on equal weights the argument is returned.
     */
    public WorkflowPriorityEnum compare(WorkflowPriorityEnum priority) {
        if (priority == null || weight > priority.weight) {
            return this;
        }
        return priority;
    }
    
    public List getEnumList() {
        return Enum.getEnumList(WorkflowPriorityEnum.class);
    }
}
