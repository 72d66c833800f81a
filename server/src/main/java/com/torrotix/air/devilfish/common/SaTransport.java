/*
 * Startable channel sending raw messages and passing received ones to a receiver.
 */
package com.torrotix.air.devilfish.common;

import java.io.IOException;

public interface SaTransport extends SaStartable {
    void setSaMessageReceiver(SaMessageReceiver receiver);
    void sendMessage(SaRawMsg msg) throws IOException;
}
