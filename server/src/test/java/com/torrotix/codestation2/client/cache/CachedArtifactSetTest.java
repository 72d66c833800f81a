/*
 * Opens a cached artifact set for reading, switches it to writing on an interrupted thread
 * expecting an InterruptedException, and checks that the set can still be closed afterwards.
 */
package com.torrotix.codestation2.client.cache;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.codestation2.common.ArtifactSetDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CachedArtifactSetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void closesAfterAnInterruptedSwitchToWriting() throws Exception {
        CodestationCache cache = new CodestationCache(folder.newFolder());
        CachedArtifactSet set = cache.getArtifactSet(new ArtifactSetDescriptor("app", 12L, "dist", null));
        set.openForRead();
        // Setting the interrupt flag before the call makes the switch to writing throw
        // InterruptedException.
        Thread.currentThread().interrupt();
        try {
            set.reopenForWrite();
            fail();
        }
        catch (InterruptedException expected) {
            // the read lock is given up and the write lock never taken
        }
        set.close();
        assertTrue(set.isClosed());
    }
}
