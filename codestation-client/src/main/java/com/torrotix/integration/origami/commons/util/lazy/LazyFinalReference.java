/*
 * Common read contract for a value obtained through get, whether supplied up front or computed
 * later by a subclass.
 */
package com.torrotix.integration.origami.commons.util.lazy;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public interface LazyFinalReference<T> {
    T get();
}
