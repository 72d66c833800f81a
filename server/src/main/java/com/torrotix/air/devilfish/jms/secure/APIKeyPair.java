package com.torrotix.air.devilfish.jms.secure;

import com.torrotix.commons.util.IO;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * API key and secret key pair used to encrypt communication.
 */
public class APIKeyPair {
    /**
     * The API key.
     */
    private String apiKey;

    /**
     * The secret key.
     */
    private byte[] secretKey;

    /**
     * Reads API and secret keys from JSON.
     */
    public static APIKeyPair fromJSON(JSONObject o) throws JSONException {
        // The secret key is stored as Base64 text and decoded back to raw bytes. This reads the
        // same two fields toJSON writes, so a round trip keeps the pair unchanged.
        return new APIKeyPair(
            o.getString("api-key"),
            Base64.decodeBase64(o.getString("secret-key").getBytes(IO.ascii())));
    }

    /**
     * Constructor.
     */
    public APIKeyPair(String apiKey, byte[] secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    /**
     * Returns the API key.
     */
    public String getAPIKey() {
        return apiKey;
    }

    /**
     * Returns the secret key.
     */
    public byte[] getSecretKey() {
        // Returns the internal array itself, so changes made by the caller alter this pair.
        return secretKey;
    }

    /**
     * Writes to JSON object.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("api-key", getAPIKey());
        // Base64 output is pure ASCII, so converting it to a String loses nothing.
        o.put("secret-key",
            new String(Base64.encodeBase64(secretKey), IO.ascii()));
        return o;
    }
}
