/*
 * Pattern layout that reports handling throwables itself, so log4j's writer appenders do not print
 * stack traces after the message.
 */
package com.torrotix.integration.origami.commons.util.logging;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import org.apache.log4j.PatternLayout;

@BridgeMethodsAdded
public class StackRemovingPatternLayout extends PatternLayout {

    @Override
    public
    boolean ignoresThrowable() {
        return false;
    }
}
