/*
 * Each public method logs a fixed event name and the dialogue id, stamped with System.nanoTime,
 * through the one private trace method. The paired will and did calls around save, load, delete,
 * send, dispatch and handle let the difference of two stamps give the time of that step. Nothing
 * is kept between calls, so the single shared instance holds no state.
 */
package com.torrotix.air.devilfish;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Records the steps a dialogue goes through in the messaging container, with the time of each,
 * on the TRACE level of its logger.
 */
public class DevilfishPerfTracer {

    private static final Logger log = Logger.getLogger(DevilfishPerfTracer.class);

    private void trace(String event, UUID dialogueId) {
        // The level is checked first so the message string is not built when tracing is off.
        if (log.isTraceEnabled()) {
            // nanoTime stamps mean something only as differences within one JVM: for example,
            // willSaveDialogue at 1000500 and didSaveDialogue at 1003700 mean the save took 3200
            // ns.
            log.trace(System.nanoTime() + " " + event + " " + dialogueId);
        }
    }

    public void didCreateDialogue(UUID dialogueId) {
        trace("didCreateDialogue", dialogueId);
    }

    public void willSaveDialogue(UUID dialogueId) {
        trace("willSaveDialogue", dialogueId);
    }

    public void didSaveDialogue(UUID dialogueId) {
        trace("didSaveDialogue", dialogueId);
    }

    public void willLoadDialogue(UUID dialogueId) {
        trace("willLoadDialogue", dialogueId);
    }

    public void didLoadDialogue(UUID dialogueId) {
        trace("didLoadDialogue", dialogueId);
    }

    public void willDeleteDialogue(UUID dialogueId) {
        trace("willDeleteDialogue", dialogueId);
    }

    public void didDeleteDialogue(UUID dialogueId) {
        trace("didDeleteDialogue", dialogueId);
    }

    public void willSendMessage(UUID dialogueId) {
        trace("willSendMessage", dialogueId);
    }

    public void didSendMessage(UUID dialogueId) {
        trace("didSendMessage", dialogueId);
    }

    public void didReceiveMessage(UUID dialogueId) {
        trace("didReceiveMessage", dialogueId);
    }

    public void willDispatchMessage(UUID dialogueId) {
        trace("willDispatchMessage", dialogueId);
    }

    public void didDispatchMessage(UUID dialogueId) {
        trace("didDispatchMessage", dialogueId);
    }

    public void didDiscardMessage(UUID dialogueId) {
        trace("didDiscardMessage", dialogueId);
    }

    public void willHandleMessage(UUID dialogueId) {
        trace("willHandleMessage", dialogueId);
    }

    public void didHandleMessage(UUID dialogueId) {
        trace("didHandleMessage", dialogueId);
    }
}
