package com.torrotix.air.devilfish.jms.secure;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two programs share one key file: a key one of them writes stays in the file when the other adds
 * its own.
 */
public class SecretKeyStorePropertiesFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aKeyAddedByOneStoreSurvivesAKeyAddedByAnotherOnTheSameFile() throws Exception {
        File file = new File(folder.getRoot(), "keys.properties");
        SecretKeyStorePropertiesFile first = new SecretKeyStorePropertiesFile(file, new Random());
        SecretKeyStorePropertiesFile second = new SecretKeyStorePropertiesFile(file, new Random());

        APIKeyPair agentA = first.generateKeyPair("agent-a");
        second.generateKeyPair("agent-b");

        SecretKeyStorePropertiesFile reread = new SecretKeyStorePropertiesFile(file, new Random());
        assertArrayEquals(agentA.getSecretKey(), reread.getSecretKey("agent-a", agentA.getAPIKey()));
    }
}
