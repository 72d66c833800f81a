/*
 * Lists the three broker modes, each printing as its description; only OutOfProcess reports itself
 * restartable.
 */
package com.torrotix.ubuild.main.server.network.jms;

public enum BrokerType {
    InProcess("In Process"),
    OutOfProcess("Out of Process"),
    Unmanaged("Unmanaged");

    private final String desc;

    BrokerType(String desc) {
        this.desc = desc;
    }

    public boolean isRestartable() {
        return OutOfProcess.equals(this);
    }

    @Override
    public String toString() {
        return desc;
    }
}
