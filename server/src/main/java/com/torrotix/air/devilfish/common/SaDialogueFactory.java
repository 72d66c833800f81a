/*
 * Creates dialogues, with a new or a given id, and looks up or removes them by id. Unlike
 * SaDialogueStore, none of its methods declare a checked exception.
 */
package com.torrotix.air.devilfish.common;

import java.net.URI;
import java.util.UUID;

public interface SaDialogueFactory {
    public SaDialogue createDialogue(URI toUrl, String appName);

    public SaDialogue createDialogue(URI toUrl, String appName, UUID dialogueId);

    public SaDialogue getDialogue(UUID id);

    public void removeDialogue(UUID dialogueId);

}
