package com.torrotix.air.securedata;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A message body with a header of named text properties. Its text form is JSON:
 * {"header": {name: value, ...}, "body": Base64 of the body}. An {@link EnvelopeCodec}
 * encrypts and decrypts the body; the header stays readable (and unprotected).
 */
public class Envelope {

    /**
     * The named properties of an envelope.
     */
    public static class Header {
        private final Map<String, String> properties = new LinkedHashMap<String, String>();

        public void setProperty(String name, String value) {
            properties.put(name, value);
        }

        /**
         * @return the property's value, or null
         */
        public String getProperty(String name) {
            return properties.get(name);
        }
    }

    private static final Base64Codec base64 = new Base64Codec();

    /**
     * @throws JSONException if the text is not an envelope
     */
    public static Envelope fromString(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        Envelope result;
        try {
            result = new Envelope(base64.decodeFromString(json.getString("body")));
        }
        catch (IllegalArgumentException e) {
            throw new JSONException("Envelope body is not Base64: " + e.getMessage());
        }
        JSONObject header = json.getJSONObject("header");
        for (Iterator<?> names = header.keys(); names.hasNext();) {
            String name = (String) names.next();
            result.header.setProperty(name, header.getString(name));
        }
        return result;
    }

    /**
     * @param bytes the UTF-8 bytes of the text form
     * @throws GeneralSecurityException if they are not an envelope
     */
    public static Envelope fromBytes(byte[] bytes) throws GeneralSecurityException {
        try {
            return fromString(new String(bytes, StandardCharsets.UTF_8));
        }
        catch (JSONException e) {
            throw new GeneralSecurityException("Malformed envelope: " + e.getMessage(), e);
        }
    }

    private final Header header = new Header();
    private byte[] body;

    public Envelope(byte[] body) {
        this.body = body;
    }

    public Header getHeader() {
        return header;
    }

    public byte[] getBody() {
        return body;
    }

    void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * @return the text form
     */
    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("header", new JSONObject(header.properties));
            json.put("body", base64.encodeToString(body));
            return json.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException("Can not write envelope", e);
        }
    }
}
