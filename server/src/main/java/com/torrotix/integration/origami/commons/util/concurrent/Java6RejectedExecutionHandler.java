/*
 * Callback receiving a Runnable together with the Java6ThreadPoolExecutor involved, so the handler
 * can act on that executor.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public interface Java6RejectedExecutionHandler
{

    public void rejectedExecution(Runnable r, Java6ThreadPoolExecutor threadPoolExecutor);



}
