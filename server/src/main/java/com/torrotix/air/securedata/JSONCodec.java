package com.torrotix.air.securedata;

import java.nio.charset.StandardCharsets;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Turns a JSON object into its UTF-8 text bytes and back.
 */
public class JSONCodec {

    public byte[] encode(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public JSONObject decode(byte[] bytes) throws JSONException {
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }
}
