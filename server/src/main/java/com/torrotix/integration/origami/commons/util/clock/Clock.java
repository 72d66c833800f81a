package com.torrotix.integration.origami.commons.util.clock;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

/**
 * Implementations differ in origin, so compare readings only from the same clock.
 */
@BridgeMethodsAdded
public interface Clock
{

    /**
     * @return A current timestamp in nanoseconds.
     */
    public long now();

}
