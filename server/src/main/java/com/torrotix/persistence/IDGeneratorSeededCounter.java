package com.torrotix.persistence;

import java.util.UUID;

/**
 * UUID generator that uses a (seed, counter) approach to generating ids.
 *  
 */
public class IDGeneratorSeededCounter
    extends IDGenerator 
    implements IDGeneratorSeeded {
    /**
     * Low 24 bits of the UUID, so one seed yields at most 16,777,216 ids (counter 0 through
     * 0xffffff).
     */
    private static final int MASK = 0x00ffffff;

    /**
     * Per-thread generator state. A counter of -1 means the thread is unseeded, and its ids are
     * random.
     */
    static class State {
        final long seedHi;
        final long seedLo;
        int counter;
        
        State() {
            this.seedHi = 0;
            this.seedLo = 0;
            this.counter = -1;
        }
        
        /**
         * The counter starts at 0, so the first seeded id uses counter value 0.
         */
        State(UUID seed) {
            this.seedHi = seed.getMostSignificantBits();
            this.seedLo = seed.getLeastSignificantBits();
        }
        
        UUID newId() {
            if (counter < 0) {
                return UUID.randomUUID();
            }
            
            // The counter advances before the limit check, so once past the limit every later call
            // also throws until the thread is reseeded or reset.
            int n = counter++;
            
            if (n > MASK) { // we can only generate so many ids!
                throw new RuntimeException("generated too many IDs: "+n);
            }
            
            // Only the low 24 bits of the seed change. For example, seedLo 0x1122334455667788L
            // with n = 5 gives 0x1122334455000005L.
            long lo = (seedLo & ~MASK) | (n & MASK);
            return new UUID(seedHi, lo);
        }
    }
    
    // --- State --------------------------------------------------------------
    
    /**
     * We use a thread local variable so each thread gets its own seed and
     * counter. This allows us to avoid concurrency problems.
     */
    private final ThreadLocal<State> state = new ThreadLocal<State>() {
        @Override
        protected State initialValue() {
            return new State();
        }
    };
    
    /**
     * Seed id generation for the calling thread.
     */
    @Override
    public void setSeed(UUID seed) {
        // Each call restarts the counter at 0, so reseeding with the same UUID repeats the same id
        // sequence.
        state.set(new State(seed));
    }
    
    /**
     * Remove all id-generation state for the calling thread.
     */
    @Override
    public void reset() {
        state.remove();
    }
    
    /**
     * Create a new UUID. If this thread hasn't been seeded, a random UUID will
     * be returned. If a seed value has been supplied for this thread (see
     * {@link #setSeed}) then the UUID value will be deterministically derived
     * from the seed value.
     * 
     * The derivation is simple. We keep a counter in thread-local storage that
     * is used to modify given seed value. Creating a new UUID is simply
     * incrementing the counter.
     * 
     */
    @Override
    public UUID newID() {
        return state.get().newId();
    }
}
