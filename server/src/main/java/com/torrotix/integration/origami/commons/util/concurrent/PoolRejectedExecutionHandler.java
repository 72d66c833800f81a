/*
 * Callback receiving a Runnable together with the PoolExecutor involved, so the handler can act on
 * it.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public interface PoolRejectedExecutionHandler
{

    public void rejectedExecution(Runnable r, PoolExecutor executor);


}
