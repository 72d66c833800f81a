/*
 * Three cascade choices for an assign-label step, each carrying a display string from getName()
 * that differs from the constant's name().
 */
package com.torrotix.ubuild.domain.label;

public enum AssignLabelCascadeMode {
    NONE("None"),
    DEPENDENCIES_DIRECT("Direct dependencies"),
    DEPENDENCIES_CASCADE("All dependencies");

    private final String name;

    private AssignLabelCascadeMode(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
