package com.torrotix.persistence;

import java.util.UUID;

/**
 * An id generator whose ids on a thread follow from a seed given on that thread.
 */
public interface IDGeneratorSeeded {

    void setSeed(UUID seed);

    void reset();
}
