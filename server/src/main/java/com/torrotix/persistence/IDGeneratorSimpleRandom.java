/*
 * Hands out a fresh random UUID from UUID.randomUUID on each call, keeping no seed or state.
 */
package com.torrotix.persistence;

import java.util.UUID;

/**
 * Random (version 4) UUIDs.
 */
public class IDGeneratorSimpleRandom extends IDGenerator {

    @Override
    public UUID newID() {
        return UUID.randomUUID();
    }
}
