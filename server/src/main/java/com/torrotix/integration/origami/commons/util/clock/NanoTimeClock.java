/*
 * Returns System.nanoTime, which is meaningful only as a difference between two readings.
 */
package com.torrotix.integration.origami.commons.util.clock;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public final class NanoTimeClock implements Clock
{

    public long now()
    {
        return System.nanoTime();
    }



}
