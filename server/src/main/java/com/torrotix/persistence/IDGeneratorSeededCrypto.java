package com.torrotix.persistence;

import java.util.UUID;

/**
 * UUID generator that derives ids from a per-thread seed.
 *  
 */
public class IDGeneratorSeededCrypto
    extends IDGenerator 
    implements IDGeneratorSeeded {
    
    // --- State --------------------------------------------------------------
    
    /**
     * We use a thread local variable so each thread gets its own generator.
     * This allows us to avoid concurrency problems.
     */
    private final ThreadLocal<IDGenerator> state = new ThreadLocal<IDGenerator>() {
        @Override
        protected IDGenerator initialValue() {
            // Unseeded threads get a simple random generator.
            return new IDGeneratorSimpleRandom();
        }
    };
    
    /**
     * Seed id generation for the calling thread.
     */
    @Override
    public void setSeed(UUID seed) {
        long hi = seed.getMostSignificantBits();
        long lo = seed.getLeastSignificantBits();
        
        byte[] seedBytes = toBytes(hi, lo);
        
        // Each call replaces the calling thread's generator. Other threads keep their own
        // generators.
        state.set(new IDGeneratorCryptoRandom(seedBytes));
    }
    
    /**
     * Remove all id-generation state for the calling thread.
     */
    @Override
    public void reset() {
        // The next newID call on this thread gets a fresh unseeded generator.
        state.remove();
    }
    
    /**
     * Create a new UUID. If this thread hasn't been seeded, a random UUID will
     * be returned. If a seed value has been supplied for this thread (see
     * {@link #setSeed}) then the UUID value will be derived from the seed value.
     * 
     */
    @Override
    public UUID newID() {
        return state.get().newID();
    }
}
