/*
 * Callback kept on a dialogue and given each incoming message for it; it must be serializable
 * because it is stored along with the dialogue.
 */
package com.torrotix.air.devilfish.common;

import java.io.Serializable;

public interface SaDialogueEventListener extends Serializable {
    public boolean handleResponse(SaIncomingMsg incoming);
}
