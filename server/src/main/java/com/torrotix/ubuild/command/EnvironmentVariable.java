package com.torrotix.ubuild.command;

/**
 * An environment variable for a command. Variables are equal when their names are, so a set
 * keeps the first value offered for a name.
 */
public class EnvironmentVariable {

    private final String name;
    private final String value;

    public EnvironmentVariable(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("An environment variable needs a name");
        }
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnvironmentVariable && name.equals(((EnvironmentVariable) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
