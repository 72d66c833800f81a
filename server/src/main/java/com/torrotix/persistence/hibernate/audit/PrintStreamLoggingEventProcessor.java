/*
 * Prints each audit event to a PrintStream as a header line holding the event type and the
 * entity's simple class name and id. Update events then get one tab-indented line per change.
 * flush ends a batch with a finish banner unless the processor was built to skip it.
 */
package com.torrotix.persistence.hibernate.audit;

import com.torrotix.persistence.hibernate.audit.event.AbstractAuditEvent;
import com.torrotix.persistence.hibernate.audit.event.Change;
import com.torrotix.persistence.hibernate.audit.event.IAuditEventProcessor;
import com.torrotix.persistence.hibernate.audit.event.UpdateAuditEvent;

import java.io.PrintStream;

public class PrintStreamLoggingEventProcessor implements IAuditEventProcessor {
    
    private final PrintStream out;
    
    /**
     * When true, flush prints nothing; the one-argument constructor sets it false.
     */
    private final boolean skipFlushMessage;

    public PrintStreamLoggingEventProcessor(PrintStream out) {
        this(out, false);
    }

    public PrintStreamLoggingEventProcessor(PrintStream out, boolean skipFlushMessage) {
        this.out = out;
        this.skipFlushMessage = skipFlushMessage;
    }

    
    @Override
    public void processAuditEvent(AbstractAuditEvent event) {
        out.println("event " + event.getType() 
                + " on " + event.getEntity().getClass().getSimpleName() + "#" + event.getEntity().getId());
        if (event instanceof UpdateAuditEvent) {
            UpdateAuditEvent updateAuditEvent = (UpdateAuditEvent) event; 
            for (Change change : updateAuditEvent.getChanges()) {
                out.println("\t" + change);
            }
        }
    }


    @Override
    public void flush() {
        if (!skipFlushMessage) {
            out.println("*** FINISHED ***");
        }
    }

}
