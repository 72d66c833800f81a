/*
 * Holds the SaMessageReceiver set through setSaMessageReceiver so subclasses can reach it through
 * getSaMessageReceiver; it is null until the setter runs.
 */
package com.torrotix.air.devilfish.common;

public abstract class BaseSaTransport
    implements
        SaTransport {

    private SaMessageReceiver messageReceiver;

    public void setSaMessageReceiver(SaMessageReceiver messageReceiver) {
        this.messageReceiver = messageReceiver;
    }

    protected SaMessageReceiver getSaMessageReceiver() {
        return this.messageReceiver;
    }

}
