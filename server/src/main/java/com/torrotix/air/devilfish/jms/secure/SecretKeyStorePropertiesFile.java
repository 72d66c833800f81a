package com.torrotix.air.devilfish.jms.secure;

import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * Saves and loads secret and API keys from a file.  The
 * secret keys are encrypted.  The keys are reloaded
 * from the file when secret keys are read if the file
 * was externally modified.
 */
public class SecretKeyStorePropertiesFile
    implements SecretKeyStore, APIKeyLookup {
    /**
     * Logger.
     */
    private static final Logger log = 
        Logger.getLogger(SecretKeyStorePropertiesFile.class);

    /**
     * Encoded with endpoint ID and API key the secret keys.
     */
    private Map<String, byte[]> secretKeys;

    /**
     * Encoded the API keys with endpoint ID.
     */
    private Map<String, Set<String>> apiKeys;

    /**
     * The file used to save the keys.
     */
    private File file;

    /**
     * The last time the file was modified.
     * Checked to determine whether keys should be reloaded.
     */
    private long fileLastModified;

    /**
     * Last time the modified timestamp was checked.
     */
    private long lastModifiedCheck;

    /**
     * Random used to generate new keys.
     */
    private Random random;

    /**
     * Encodes secret keys to printable strings.
     */
    private Base64Codec codec;

    /**
     * Constructor.
     */
    public SecretKeyStorePropertiesFile(File file, Random random) {
        this.file = file;
        this.random = random;

        // Empty until the first lookup miss or file change triggers readKeys.
        this.secretKeys = new HashMap<String, byte[]>();
        this.apiKeys = new HashMap<String, Set<String>>();

        this.codec = new Base64Codec();
    }

    /**
     * Returns the secret key for the API key.
     */
    @Override
    public synchronized byte[] getSecretKey(String agentEndpointId, String apiKey) {
        // getClass() throws NullPointerException for null arguments before any lookup.
        agentEndpointId.getClass();
        apiKey.getClass();

        String key = mapKey(agentEndpointId, apiKey);
        byte[] secret;

        // check for new api keys and api keys in other applications
        if (isModified() || ((secret = secretKeys.get(key)) == null)) {
            readKeys();
            secret = secretKeys.get(key);
        }

        return secret;
    }

    /**
     * Adds an API key.
     */
    @Override
    public synchronized void addSecretKey(String agentEndpointId, String apiKey, byte[] secretKey) {
        agentEndpointId.getClass();
        apiKey.getClass();
        secretKey.getClass();

        String key = mapKey(agentEndpointId, apiKey);
        // pick up keys written to the file by other applications
        if (file.lastModified() != fileLastModified) {
            readKeys();
        }
        // The file is written only when the key is new or its bytes differ.
        byte[] old = secretKeys.put(key, secretKey);

        addApiKey(apiKeys, agentEndpointId, apiKey);

        // only write file if changed
        if ((old == null) ||
            !Arrays.equals(old, secretKey)) {
            writeKeys();
        }
    }

    /**
     * Removes the API key.
     */
    @Override
    public synchronized boolean removeSecretKey(String agentEndpointId, String apiKey) {
        agentEndpointId.getClass();
        apiKey.getClass();

        String key = mapKey(agentEndpointId, apiKey);
        // pick up keys written to the file by other applications
        if (file.lastModified() != fileLastModified) {
            readKeys();
        }
        byte[] old = secretKeys.remove(key);

        // A set emptied here stays in the map. getApiKey treats an empty set as no key, which lets
        // removeKeys stop.
        removeApiKey(apiKeys, agentEndpointId, apiKey);

        if (old != null) {
            writeKeys();
            return true;
        }
        return false;
    }

    /**
     * Returns an API key.
     */
    @Override
    public synchronized String getApiKey(String agentEndpointId) {
        Set<String> keys;
        
        // check for new api keys and api keys in other applications
        if (isModified() || ((keys = apiKeys.get(agentEndpointId)) == null)) {
            readKeys();
            keys = apiKeys.get(agentEndpointId);
        }

        if ((keys != null) && !keys.isEmpty()) {
            // The set is a HashSet, so when several keys exist, which one is returned is
            // unspecified.
            return keys.iterator().next();
        }
        return null;
    }

    /**
     * Generates an API and secret key pair.
     *
     * @return The new key pair
     */
    @Override
    public synchronized APIKeyPair generateKeyPair(String agentEndpointId) {
        // 8 random bytes give a 16-digit hex API key; the secret is 16 bytes (128 bits). For
        // endpoint "a1", the key is "ucd-agent-a1-" followed by 16 hex digits.
        byte[] apiKeyBits = new byte[8];
        byte[] secretKey = new byte[16];
        random.nextBytes(apiKeyBits);
        random.nextBytes(secretKey);

        // hex encoding shouldn't give control chars to the agents
        String apiKey = "ucd-agent-" + agentEndpointId + "-" + new String(Hex.encodeHex(apiKeyBits));
        // The pair is stored and written to the file before it is returned.
        addSecretKey(agentEndpointId, apiKey, secretKey);

        // create the new key pair
        return new APIKeyPair(apiKey, secretKey);
    }

    /**
     * Removes all keys with certain endpoint ID.
     */
    @Override
    public synchronized void removeKeys(String agentEndpointId) {
        String apiKey;
        // Ends because each removeSecretKey drops the returned key from the endpoint's set.
        // getApiKey returns null once that set is empty.
        while ((apiKey = getApiKey(agentEndpointId)) != null) {
            removeSecretKey(agentEndpointId, apiKey);
        }
    }

    /**
     * Makes a map key.
     */
    private String mapKey(String agentEndpointId, String apiKey) {
        // For endpoint "a1" and API key "k", the map key is "a1:k". parseMapKey splits at the
        // first colon, so an endpoint ID must not contain ':' but an API key may.
        return agentEndpointId + ":" + apiKey;
    }

    /**
     * Breaks a map key.
     */
    private String[] parseMapKey(String key) {
        int i = key.indexOf(':');
        // readKeys skips property names without a colon.
        if (i == -1) {
            return null;
        }
        return new String[] {
            key.substring(0, i),
            key.substring(i + 1),
        };
    }

    /**
     * Writes map of encoded keys to a properties file.
     */
    private void writeKeys() {
        // The file is rebuilt from the in-memory map only, not merged with its current contents.
        Properties p = new Properties();

        for (Map.Entry<String, byte[]> e : secretKeys.entrySet()) {
            String key = e.getKey();
            byte[] val = e.getValue();

            if (val == null) {
                continue;
            }

            // Each secret is stored as Base64 and then encrypted; readKeys decrypts, then decodes.
            // An entry that fails to encrypt is left out of the file.
            String encoded = codec.encodeToString(val);
            try {
                p.setProperty(key, CryptStringUtil.encrypt(encoded));
            } catch (GeneralSecurityException ex) {
                log.error("Cannot encrypt API key", ex);
            }
        }
        
        try {
            // make sure directory exists
            File parent = file.getParentFile();
            if (parent != null) {
                IO.mkdirs(parent);
            }
            
            FileOutputStream out = new FileOutputStream(file);
            try {
                p.store(out, null);
            } finally {
                out.close();
            }
            // Records this write's timestamp so the next isModified does not count it as an
            // external change.
            updateLastModified();
        } catch(IOException e) {
            log.error("Error writing api keys: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Reads the encoded keys from a properties file.
     */
    private void readKeys() {
        Properties p = new Properties();
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            updateLastModified();

            // New maps are built and swapped in only after every entry is read. A missing file or
            // a decrypt failure keeps the previous maps.
            Map<String, byte[]> secretKeys = new HashMap<String, byte[]>();
            Map<String, Set<String>> apiKeys = new HashMap<String, Set<String>>();

            for (Map.Entry<Object, Object> e : p.entrySet()) {
                if ((e.getKey() == null) || (e.getValue() == null)) {
                    continue;
                }

                String key = e.getKey().toString();
                String value = e.getValue().toString();
                String[] parts = parseMapKey(key);
                if (parts == null) {
                    continue;
                }

                secretKeys.put(key, codec.decodeFromString(CryptStringUtil.decrypt(value)));

                addApiKey(apiKeys, parts[0], parts[1]);
            }

            this.secretKeys = secretKeys;
            this.apiKeys = apiKeys;
        } catch (FileNotFoundException e) {
            if (log.isDebugEnabled()) {
                log.debug("API key file not found: " + file.getAbsolutePath(), e);
            }
        } catch (IOException e) {
            log.error("Error reading API key file: " + file.getAbsolutePath(), e);
        } catch (GeneralSecurityException e) {
            log.error("Cannot decrypt API key", e);
        }
    }

    /**
     * Adds an API key to the api key map.
     */
    private void addApiKey(Map<String, Set<String>> apiKeys, String agentEndpointId, String apiKey) {
        Set<String> keys = apiKeys.get(agentEndpointId);
        if (keys == null) {
            keys = new HashSet<String>();
            apiKeys.put(agentEndpointId, keys);
        }
        keys.add(apiKey);
    }

    /**
     * Removes an API key from the api key map.
     */
    private void removeApiKey(Map<String, Set<String>> apiKeys, String agentEndpointId, String apiKey) {
        Set<String> keys = apiKeys.get(agentEndpointId);
        if (keys != null) {
            keys.remove(apiKey);
        }
    }

    /**
     * Checks modified timestamp.
     * @return True if file was modified since last check
     */
    private boolean isModified() {
        long now = System.currentTimeMillis();
        // The file timestamp is checked at most once per 2000 ms. Math.abs also lets a backwards
        // clock step through the throttle. A change within 2 s of a check is seen only on a later
        // call or a lookup miss.
        if ((Math.abs(now - lastModifiedCheck) < 2000)) {
            return false;
        }
        long mod = file.lastModified();
        this.lastModifiedCheck = now;
        // File.lastModified returns 0 when the file does not exist, and that does not count as
        // modified.
        return (mod != 0L) && (mod != fileLastModified);
    }

    /**
     * Updates modified timestamp to file's timestamp.
     */
    private void updateLastModified() {
        // update modified timestamp to file timestamp
        fileLastModified = file.lastModified();
        lastModifiedCheck = System.currentTimeMillis();
    }
}
