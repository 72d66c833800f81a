/*
 * Keeps apps in a map keyed by their app name and wires each one, as it is added, with the
 * dialogue store and message sender given to the constructor.
 */
package com.torrotix.air.devilfish.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultSaAppRegistry implements SaAppRegistry {

    private final Map<String, SaApp> map = new HashMap<String, SaApp>();

    private final SaDialogueStore dialogueStore;
    private final SaMessageSender messageSender;

    public DefaultSaAppRegistry(SaDialogueStore dialogueStore, SaMessageSender messageSender) {
        // Both collaborators are required because addApp passes them to every app.
        if (dialogueStore == null) {
            throw new IllegalArgumentException("SaDialogueStore is required");
        }
        if (messageSender == null) {
            throw new IllegalArgumentException("SaMessageSender is required");
        }
        this.dialogueStore = dialogueStore;
        this.messageSender = messageSender;
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.devilfish.common.SaAppRegistry#addApp(com.torrotix.air.devilfish.common.SaApp)
     */
    public void addApp(SaApp app) {
        // The store and sender are set, and the app is put in the map, before initialize, so
        // initialize can already use them. An app with a name already present replaces the earlier
        // one without notice.
        app.setDialogStore(getDialogueStore());
        app.setMessageSender(getMessageSender());
        map.put(app.getAppName(), app);
        app.initialize();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.devilfish.common.SaAppRegistry#getAppForName(java.lang.String)
     */
    public SaApp getAppForName(String name) {
        // Returns null for a name that was never added.
        return map.get(name);
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.devilfish.common.SaAppRegistry#getAllApps()
     */
    public Collection<SaApp> getAllApps() {
        // This is the map's live values view, not a copy.
        return map.values();
    }

    protected SaDialogueStore getDialogueStore() {
        return dialogueStore;
    }

    protected SaMessageSender getMessageSender() {
        return messageSender;
    }
}
