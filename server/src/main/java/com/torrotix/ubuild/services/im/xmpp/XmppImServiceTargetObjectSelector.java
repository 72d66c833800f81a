/*
 * Supplies the shared XmppImService singleton from XmppImService.getInstance as the target object
 * whenever a TargetObjectSelector is asked for one.
 */
package com.torrotix.ubuild.services.im.xmpp;

import com.torrotix.devilfish.services.method.TargetObjectSelector;

class XmppImServiceTargetObjectSelector
    implements TargetObjectSelector
{
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    XmppImServiceTargetObjectSelector() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getTargetObject() {
        return XmppImService.getInstance();
    }
}
