/*
 * Gives wall-clock time in nanoseconds with millisecond precision, e.g. 1500 ms becomes
 * 1,500,000,000.
 */
package com.torrotix.integration.origami.commons.util.clock;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public final class CurrentTimeMillisClock implements Clock
{

    public long now()
    {
        return System.currentTimeMillis() * 1000000;
    }

}
