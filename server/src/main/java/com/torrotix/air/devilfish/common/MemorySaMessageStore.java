/*
 * Keeps raw messages in a HashMap keyed by message id, with every operation synchronized on the
 * store. Nothing survives a restart, so restoreAllMessages returns only what this instance still
 * holds.
 */
package com.torrotix.air.devilfish.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MemorySaMessageStore implements SaMessageStore {

    // ================================================================================
    // Members
    // ================================================================================

    private final Map<UUID, SaRawMsg> id2message;

    public MemorySaMessageStore() {
        id2message = new HashMap<UUID, SaRawMsg>();
    }

    @Override
    public synchronized void storeMessage(SaRawMsg message) throws IOException {
        // A message with an id that is already stored replaces the earlier one.
        id2message.put(message.getId(), message);
    }

    @Override
    public synchronized void deleteMessage(SaRawMsg message) throws IOException {
        id2message.remove(message.getId());
    }

    @Override
    public synchronized List<SaRawMsg> restoreAllMessages() throws IOException {
        // Returns a new list, so callers may change it without touching the map. The order follows
        // HashMap iteration and is not fixed.
        return new ArrayList<SaRawMsg>(id2message.values());
    }
}
