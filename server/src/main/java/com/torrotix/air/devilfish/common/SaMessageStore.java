/*
 * Keeps raw messages: store, delete once handled, and restore all, each throwing IOException.
 */
package com.torrotix.air.devilfish.common;

import java.io.IOException;
import java.util.List;

public interface SaMessageStore {
    void storeMessage(SaRawMsg msg) throws IOException;
    void deleteMessage(SaRawMsg msg) throws IOException;
    List<SaRawMsg> restoreAllMessages() throws IOException;
}
