package com.torrotix.ubuild.domain.announcements;

/**
 * The priority of an announcement; also used to filter current activity by workflow priority,
 * with the same names and ids as WorkflowPriorityEnum.
 */
public enum Priority {
    HIGH("High", 1),
    NORMAL("Normal", 0),
    LOW("Low", -1);

    private final String name;
    private final int id;

    private Priority(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    /**
     * @throws IllegalArgumentException if no priority has the id
     */
    public static Priority getForId(int id) {
        for (Priority priority : values()) {
            if (priority.id == id) {
                return priority;
            }
        }
        throw new IllegalArgumentException("No priority with id " + id);
    }

    /**
     * @return the priority with the name (ignoring case), or null
     */
    public static Priority getForName(String name) {
        for (Priority priority : values()) {
            if (priority.name.equalsIgnoreCase(name)) {
                return priority;
            }
        }
        return null;
    }
}
