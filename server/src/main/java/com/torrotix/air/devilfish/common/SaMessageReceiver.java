/*
 * Receives raw messages and is told when one has been handled; it is started and stopped as part
 * of the container.
 */
package com.torrotix.air.devilfish.common;

public interface SaMessageReceiver extends SaStartable {
    public void handleMessage(SaRawMsg msg) throws Exception;

    public void onMessageHandled(SaRawMsg msg);
}
