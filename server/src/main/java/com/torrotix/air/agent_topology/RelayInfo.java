/*
 * Holds the relay's display name, and toString returns it so the name can go straight into log
 * text.
 */
package com.torrotix.air.agent_topology;

/**
 * What a relay tells about itself.
 */
public class RelayInfo {

    private final String name;

    public RelayInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
