/*
 * A Callable that also reports a name through getName, so a task can be identified apart from its
 * result.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.concurrent.Callable;

@BridgeMethodsAdded
public interface NamedCallable<V> extends Callable<V>
{

    public String getName();



}
