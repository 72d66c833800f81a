/*
 * Base for named callables: the constructor passes the name through Check.nonNull before storing
 * it, getName returns it, and subclasses supply call.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

@BridgeMethodsAdded
public abstract class AbstractNamedCallable<V> implements NamedCallable<V>
{

    private final String name;



    public AbstractNamedCallable(String name)
    {
        this.name = Check.nonNull(name, "name");
    }

    public String getName()
    {
        return name;
    }



}
