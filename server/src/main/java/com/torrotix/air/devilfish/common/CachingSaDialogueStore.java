/*
 * Puts an in-memory cache in front of another dialogue store. Dialogues are spread over a
 * power-of-two number of segments by the hash of their id, and each segment is locked on its own.
 * The cache writes through to the permanent store on store and remove, and fills from it on a
 * miss. Segment count and total size come from system properties, and per-segment limits are
 * enforced by evicting the oldest insert.
 */
package com.torrotix.air.devilfish.common;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * CachingSaDialogueStore is a Devilfish DialogueStore implementation which
 * keeps dialogues in segmented, optionally size limited, in-memory maps in
 * front of a permanent DialogueStore.
 */
public class CachingSaDialogueStore
        extends BaseSaDialogueStore {
    private static final String CACHE_SCALE_KEY = "com.torrotix.air.devilfish.common.CachingSaDialogueStore.cacheScale";
    private static final int CACHE_SCALE_DEFAULT = 4;
    private static final String CACHE_SIZE_KEY = "com.torrotix.air.devilfish.common.CachingSaDialogueStore.cacheSize";
    private static final int CACHE_SIZE_DEFAULT = 10000;

    /**
     * The value is clamped to 0..30 because the segment count is 1 << bits, and 1 << 31 would be
     * negative.
     */
    static int getCacheScale() {
        int bits = Integer.getInteger(CACHE_SCALE_KEY, CACHE_SCALE_DEFAULT);
        if (bits < 0) {
            bits = 0;
        }

        if (bits > 30) {
            bits = 30;
        }
        return bits;
    }

    /**
     * A size of 0 falls back to the default, and any negative size means unbounded
     * (Integer.MAX_VALUE).
     */
    static int getCacheSize() {
        int size = Integer.getInteger(CACHE_SIZE_KEY, CACHE_SIZE_DEFAULT);
        if (size == 0) {
            size = CACHE_SIZE_DEFAULT;
        }

        if (size < 0) {
            size = Integer.MAX_VALUE;
        }
        return size;
    }

    static int getSegmentCount() {
        return 1 << getCacheScale();
    }

    /**
     * With the default size of 10000 and scale 4 there are 16 segments of 625 entries each, 10000
     * in all. A size below the segment count still gives each segment 1 entry, so the total can
     * exceed the request. Sizes near Integer.MAX_VALUE, including the unbounded case, return
     * Integer.MAX_VALUE, and the constructor then uses plain HashMaps.
     */
    static int getSegmentSize(int cacheSize) {
        final int segmentCount = getSegmentCount();
        if (cacheSize < 0 || cacheSize > (Integer.MAX_VALUE - segmentCount + 1)) {
            return Integer.MAX_VALUE;
        }

        if (cacheSize < segmentCount) {
            return 1;
        } else {
            return cacheSize / segmentCount;
        }
    }

    /**
     * A LinkedHashMap built with the default constructor keeps insertion order, so after each put
     * the earliest inserted entry is dropped once size exceeds maxSize. Reads do not reorder it,
     * and eviction only affects the cache, not the permanent store.
     */
    static class SizeLimitedMap<K,V>
        extends LinkedHashMap<K,V> {
        private static final long serialVersionUID = 1L;
        private final int maxSize;

        SizeLimitedMap(int maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
            return size() > maxSize;
        }
    }

    private final SaDialogueStore permanentStore;
    private final Map<UUID,SaDialogue>[] segments;

    public CachingSaDialogueStore(SaDialogueStore permanentStore) {
        this(permanentStore, getCacheSize());
    }

    @SuppressWarnings("unchecked")
    public CachingSaDialogueStore(SaDialogueStore permanentStore, int cacheSize) {
        this.permanentStore = permanentStore;
        final int segmentSize = getSegmentSize(cacheSize);
        // The count is read from the system property again here, but getCacheSegment uses
        // segments.length, so lookups stay consistent with the array actually built.
        this.segments = new Map[getSegmentCount()];
        for (int i = 0; i < this.segments.length; ++i) {
            if (segmentSize == Integer.MAX_VALUE) {
                this.segments[i] = new HashMap<UUID,SaDialogue>();
            } else {
                this.segments[i] = new SizeLimitedMap<UUID,SaDialogue>(segmentSize);
            }
        }
    }

    public void storeDialogue(SaDialogue dialogue)
            throws IOException {
        // Transient dialogues are neither cached nor passed on to the permanent store.
        if (!dialogue.isTransientDialogue()) {
            final Map<UUID,SaDialogue> segment = getCacheSegment(dialogue.getDialogueId());
            synchronized (segment) {
                segment.put(dialogue.getDialogueId(), dialogue);
                permanentStore.storeDialogue(dialogue);
                // The dialogue is rebound to this caching store after the permanent store has seen
                // it, replacing whatever store it referred to before.
                dialogue.setDialogueStore(this);
            }
        }
    }

    public void removeDialogue(UUID dialogueId)
            throws IOException {
        final Map<UUID,SaDialogue> segment = getCacheSegment(dialogueId);
        synchronized (segment) {
            segment.remove(dialogueId);
            permanentStore.removeDialogue(dialogueId);
        }
    }

    public SaDialogue getDialogue(UUID dialogueId)
            throws IOException {
        final Map<UUID, SaDialogue> segment = getCacheSegment(dialogueId);
        synchronized (segment) {
            SaDialogue dialogue = segment.get(dialogueId);
            // On a miss, the dialogue is loaded from the permanent store, rebound to this store
            // and cached. A null result is not cached, so later lookups for an unknown id go to
            // the permanent store every time.
            if (dialogue == null) {
                dialogue = permanentStore.getDialogue(dialogueId);

                if (dialogue != null) {
                    dialogue.setDialogueStore(this);
                    segment.put(dialogueId, dialogue);
                }
            } else {
                // cache hit: report a load to the tracer anyway
                final DevilfishPerfTracer tracer = DevilfishPerfTracerLookup.get();
                // On a cache hit the tracer still gets a will/did load pair, so its load counts
                // cover both hits and misses.
                tracer.willLoadDialogue(dialogueId);
                tracer.didLoadDialogue(dialogueId);
            }
            return dialogue;
        }
    }

    Map<UUID,SaDialogue> getCacheSegment(UUID dialogueId) {
        // The mask works only because the length is a power of two. With 16 segments the mask is
        // 15, and the low four bits of the hash pick the segment, negative hashes included.
        final int mask = segments.length - 1;
        return segments[dialogueId.hashCode() & mask];
    }

    int size() {
        int size = 0;
        for (Map<?,?> s : segments) {
            // Each segment is locked in turn, so the total is not a single atomic snapshot while
            // other threads are writing.
            synchronized (s) {
                size += s.size();
            }
        }
        return size;
    }

}
