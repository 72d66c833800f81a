package com.torrotix.ubuild.domain.singleton.im.xmpp;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.singleton.SingletonFactory;

/**
 * Factory for restoring and saving {@link XmppSettings}.
 *
 */
public class XmppSettingsFactory extends SingletonFactory {

    /*
     * Class data
     */
    private static XmppSettingsFactory instance = new XmppSettingsFactory();
    
    /**
     * @return the instance
     */
    public static XmppSettingsFactory getInstance() {
        // One shared instance, created when the class loads.
        return instance;
    }

    protected XmppSettingsFactory() { }

    /**
     * @return the XmppSettings singleton
     * @throws PersistenceException for problems while restoring
     */
    public XmppSettings restore() throws PersistenceException {
        // Same as the generic restore with the class fixed. The type is checked by Class.cast.
        return this.restore(XmppSettings.class);
    }

}
