package com.torrotix.integration.origami.commons.util.redaction;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Set;

@BridgeMethodsAdded
public class RedactingPrintStream extends PrintStream
{
    RedactingOutputStream redactingOut;

    public RedactingPrintStream(final OutputStream core, final Set<String> secureValues) {
        super(core);
        // this.out is still the core stream here. Replacing it afterwards routes every PrintStream
        // write through redactingOut.
        this.redactingOut = new RedactingOutputStream(this.out, secureValues);
        this.out = new BufferedOutputStream(this.redactingOut);// the outer BufferedOutputStream makes the PrintStream only flush
                                                               // when flush() is called.
    }

    /**
     * flush() the buffer and write out the remaining characters.
     */
    public void finish() throws IOException {
        // flush() moves buffered bytes into redactingOut. That stream still holds a possible
        // partial match until its own finish() writes it.
        flush();
        this.redactingOut.finish();
    }
}
