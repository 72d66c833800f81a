/*
 * Writes a Properties object into a byte array once, at construction, and serves those bytes as a
 * plain-text HTTP body.
 */
package com.torrotix.air.devilfish.https;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

/**
 * An HTTP body holding properties in the text form of {@link Properties#store}.
 */
public class PropertiesEntity extends ByteArrayEntity {

    public PropertiesEntity(Properties props) {
        super(toBytes(props), ContentType.create("text/plain", "ISO-8859-1"));
    }

    private static byte[] toBytes(Properties props) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            props.store(out, null);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
