package com.torrotix.integration.origami.commons.util.nonull;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

/**
 * This is not an annotation interface but rather an marker interface
 * that indicates the implementation will throw an exception
 * when a null is added to it.
 * <p>
 * This is useful when implementing factory like static utility methods
 * where the input collection being passed would otherwise require a
 * null check.</p>
 */
@BridgeMethodsAdded
interface NonNull {
}
