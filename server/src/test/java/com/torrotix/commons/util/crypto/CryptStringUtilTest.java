/*
 * Encrypts a plain password in a Properties set, stores the set to text and loads it back as a new
 * set. It checks that only the stored value counts as encrypted, that it holds no plain text, and
 * that it decrypts to the original.
 */
package com.torrotix.commons.util.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.junit.Test;

/**
 * A password of installed.properties is encrypted on the first start, stored, found encrypted on
 * the next start and decrypted where the server uses it.
 */
public class CryptStringUtilTest {

    @Test
    public void aStoredPasswordIsEncryptedOnceAndDecryptsToItsPlainText() throws Exception {
        String key = "install.server.db.password";
        Properties installed = new Properties();
        installed.setProperty(key, "pa55word");
        assertFalse(CryptStringUtil.isEncrypted(installed.getProperty(key)));
        installed.setProperty(key, CryptStringUtil.encrypt(installed.getProperty(key)));
        StringWriter file = new StringWriter();
        // Stored and loaded through text, so any characters of the encrypted value pass through
        // Properties escaping and back.
        installed.store(file, null);

        Properties nextStart = new Properties();
        nextStart.load(new StringReader(file.toString()));
        String stored = nextStart.getProperty(key);
        assertTrue(CryptStringUtil.isEncrypted(stored));
        assertFalse(stored.contains("pa55word"));
        assertEquals("pa55word", CryptStringUtil.decrypt(stored));
    }
}
