/*
 * Calls Target.run through MethodCallService with a selector that supplies the target, and checks
 * that the reported exception's cause is the IllegalStateException run threw, not the IOException
 * it wraps.
 */
package com.torrotix.devilfish.services.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/**
 * A method called through the service that throws reaches the caller as the exception it threw.
 */
public class MethodCallServiceTest {

    public static class Target {
        public void run() {
            throw new IllegalStateException("run failed", new IOException("disk full"));
        }
    }

    @Test
    public void theCallerGetsTheExceptionTheMethodThrewNotItsCause() throws Exception {
        MethodCall call = new MethodCall("run", new Class[0], new Object[0], new TargetObjectSelector() {
            // The selector is serializable, so it declares a version id.
            private static final long serialVersionUID = 1L;

            public Object getTargetObject() {
                return new Target();
            }
        });

        // The result's exception wraps the thrown one, so getCause gives what run threw.
        Throwable thrown = new MethodCallService().callMethod(call).getException().getCause();

        assertTrue(thrown instanceof IllegalStateException);
        assertEquals("run failed", thrown.getMessage());
    }
}
