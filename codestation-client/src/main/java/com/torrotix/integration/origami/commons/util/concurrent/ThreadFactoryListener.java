/*
 * Callback that the factories here call with each thread they create, before returning it
 * unstarted.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public interface ThreadFactoryListener
{

    public void threadCreated(Thread t);



}
