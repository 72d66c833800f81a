/*
 * Keeps dialogues in a HashMap keyed by dialogue id, with every operation synchronized on the
 * store. Dialogues are held by reference, so a later change to a dialogue object is visible
 * without storing it again.
 */
package com.torrotix.air.devilfish.common;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MemorySaDialogueStore extends BaseSaDialogueStore {

    // ================================================================================
    // Members
    // ================================================================================

    private final Map<UUID, SaDialogue> dialogueMap;

    public MemorySaDialogueStore() {
        dialogueMap = new HashMap<UUID, SaDialogue>();
    }

    @Override
    public synchronized void storeDialogue(SaDialogue dialogue) throws IOException {
        // Transient dialogues are neither kept nor bound to this store. A dialogue with the same
        // id replaces the earlier entry.
        if (!dialogue.isTransientDialogue()) {
            dialogue.setDialogueStore(this);
            dialogueMap.put(dialogue.getDialogueId(), dialogue);
        }
    }

    @Override
    public synchronized void removeDialogue(UUID dialogueId) throws IOException {
        dialogueMap.remove(dialogueId);
    }

    @Override
    public synchronized SaDialogue getDialogue(UUID dialogueId) throws IOException {
        // Returns null for an unknown id, and otherwise the same instance that was stored, not a
        // copy.
        return dialogueMap.get(dialogueId);
    }
}
