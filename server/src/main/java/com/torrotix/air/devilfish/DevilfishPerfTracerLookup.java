package com.torrotix.air.devilfish;

/**
 * Gives the messaging container its {@link DevilfishPerfTracer}.
 */
public final class DevilfishPerfTracerLookup {

    private static final DevilfishPerfTracer TRACER = new DevilfishPerfTracer();

    public static DevilfishPerfTracer get() {
        return TRACER;
    }

    private DevilfishPerfTracerLookup() {
    }
}
