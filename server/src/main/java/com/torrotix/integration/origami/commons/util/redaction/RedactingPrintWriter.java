package com.torrotix.integration.origami.commons.util.redaction;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Set;

/**
 * A PrintWriter that redacts the given secure values from its output.
 */
@SuppressWarnings ("nls")
@BridgeMethodsAdded
public class RedactingPrintWriter extends PrintWriter
{
    RedactingWriter redactedOut;

    public RedactingPrintWriter(final Writer core, final Set<String> secureValues) {
        super(core);
        // this.out is the core writer at this point. It is then replaced, so PrintWriter output
        // passes through the BufferedWriter and then redaction.
        this.redactedOut = new RedactingWriter(this.out, secureValues);
        this.out = new BufferedWriter(this.redactedOut);// the outer BufferedWriter makes the PrintWriter only flush
                                                        // when flush() is called.
    }

    /**
     * out is a BufferedWriter, flush it and then call the redactedOut's finish() to perform the actual I/O operation.
     */
    public void finish() throws IOException {
        // Order matters. Flushing the BufferedWriter first hands all pending text to redactedOut,
        // so finish() writes everything that is left.
        this.out.flush();
        this.redactedOut.finish();
    }
}
