/*
 * Creates, persists, removes and loads dialogues by id. Implementations in this code return null
 * from getDialogue for an unknown id and skip storing transient dialogues.
 */
package com.torrotix.air.devilfish.common;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

public interface SaDialogueStore {
    public SaDialogue createDialogue(URI toUrl, String appName, SaDialogueEventListener listener)
            throws IOException;

    public SaDialogue createDialogue(
            URI toUrl,
            String appName,
            SaDialogueEventListener listener,
            UUID id) throws IOException;

    /**
     * Creates a dialogue that the store implementations here neither write nor keep.
     */
    SaDialogue createTransientDialogue(URI toUrl, String appName, UUID id) throws IOException;

    public void storeDialogue(SaDialogue dialogue) throws IOException;

    public void removeDialogue(UUID dialogueId) throws IOException;

    public SaDialogue getDialogue(UUID id) throws IOException;
}
