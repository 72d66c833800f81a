package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Agent properties come either from a fixed map or from a collector that is asked again on demand.
 * The cookie is a digest of the current map.
 */
public class AgentProperties {

    /**
     * A set of properties to send.
     */
    private Map<String, String> properties;

    /**
     * The property value cookie.
     */
    private String propertyCookie;

    /**
     * The property collector.
     */
    private final PropertiesCollector collector;

    public AgentProperties(Map<String, String> properties) {
        if (properties == null) {
            throw new NullPointerException("properties");
        }
        this.properties = properties;
        this.collector = null;
    }

    public AgentProperties(PropertiesCollector collector) {
        if (collector == null) {
            throw new NullPointerException("collector");
        }
        this.properties = null;
        this.collector = collector;
    }

    public synchronized Map<String, String> getPropertyMap() {
        if (collector != null) {
            // Each call collects again, and clearing the cookie makes the next cookie match this
            // fresh map.
            initPropertiesFromCollector(true);
            propertyCookie = null;
        }

        return properties;
    }

    public synchronized String getPropertyCookie() {
        // Fixed-map instances compute the cookie once and keep it. Later changes to the caller's
        // map do not reach the cookie.
        if (propertyCookie == null) {
            // Collects only if no map has been loaded yet, so a cookie request alone does not
            // discard a map already handed out.
            initPropertiesFromCollector(false);
            propertyCookie = makePropertyCookie(properties);
        }
        return propertyCookie;
    }

    /**
     * Initializes the properties from the collector. If reset is true then the properties
     * are collected unconditionally. If reset is false then the properties will only be
     * collected if they are null.
     *
     */
    private void initPropertiesFromCollector(boolean reset) {
        if (collector != null && (reset || properties == null)) {
            properties = collector.getProperties();
        }
    }

    /**
     * Makes a property cookie from the properties in the given map: a lowercase hex
     * SHA-256 digest over the length-prefixed names and values, sorted by name.
     */
    static String makePropertyCookie(Map<String, String> properties) {
        // reusable mem buffer
        byte[] b = new byte[4];
        // One 4-byte buffer is shared; each encodeInt result goes to update before the buffer is
        // overwritten.
        Charset utf8 = Charset.forName("UTF-8");

        // digest msgs
        MessageDigest dig;
        try {
            dig = MessageDigest.getInstance("SHA-256");

        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        List<String> names = new ArrayList<String>(properties.keySet());
        // Sorted names make the cookie independent of the map's iteration order.
        Collections.sort(names);

        // The entry count comes first, and every name and value is length-prefixed. So {"ab":"c"}
        // and {"a":"bc"} hash different byte streams.
        dig.update(AgentProperties.encodeInt(names.size(), b));

        for (String name : names) {
            String value = properties.get(name);

            byte[] k = name.getBytes(utf8);
            // A null value throws NullPointerException here.
            byte[] v = value.getBytes(utf8);

            dig.update(AgentProperties.encodeInt(k.length, b));
            dig.update(k);
            dig.update(AgentProperties.encodeInt(v.length, b));
            dig.update(v);
        }

        byte[] hash = dig.digest();
        Formatter fmt  = new Formatter(Locale.US);
        try {
            for (byte i : hash) {
                // %02x prints a byte as two unsigned hex digits, e.g. -1 gives "ff". A 32-byte
                // SHA-256 digest therefore gives 64 characters.
                fmt.format("%02x", i);
            }

            return fmt.toString().toLowerCase(Locale.US);

        }
        finally {
            fmt.close();
        }
    }

    /**
     * Writes v big-endian into the first four bytes and returns the same array. For example, 300
     * becomes 00 00 01 2C. The buffer must hold at least 4 bytes.
     */
    static byte[] encodeInt(int v, byte[] buffer) {
        buffer[0] = (byte) (v >> 24);
        buffer[1] = (byte) (v >> 16);
        buffer[2] = (byte) (v >>  8);
        buffer[3] = (byte)  v;
        return buffer;
    }

}
