package com.torrotix.ubuild.codestation.eclipse.plugin;

import java.io.PrintWriter;

import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Bridges the console API to the plain java.io types the plug-in writes with.
 */
public final class Compat {

    private Compat() {
    }

    /**
     * A writer on the console stream that flushes on every println, so each line shows at once.
     */
    public static PrintWriter toWriter(MessageConsoleStream stream) {
        return new PrintWriter(stream, true);
    }
}
