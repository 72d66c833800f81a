/*
 * Converts a UUID to a 16-byte array and back. The most significant long is written first, then
 * the least, each as eight big-endian bytes through the Data streams, so
 * fromByteArray(toByteArray(u)) gives an equal UUID. The class holds no state.
 */
package com.torrotix.integration.origami.commons.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class UUIDUtil {

    public byte[] toByteArray(UUID uuid) {
        return longToByteArray(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    public UUID fromByteArray(byte[] uuidBytes) {
        // The length is checked before decoding so that exactly two longs are read;
        // byteArrayToLongArray alone would also accept 8 or 24 bytes.
        if( uuidBytes.length != 16) {
            throw new IllegalArgumentException("UUID Bytes must be exactly 16 bytes long, it was "+uuidBytes.length);
        }
        long[] bytes = byteArrayToLongArray(uuidBytes);
        return new UUID(bytes[0], bytes[1]);
    }

    private byte[] longToByteArray( long... values ) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                DataOutputStream dos = new DataOutputStream(baos);
                for( long value : values ) {
                    dos.writeLong(value);
                }
                dos.flush();
            } finally {
                baos.close();
            }
            return baos.toByteArray();
        }
        catch(IOException e) {
            // IOException is checked, so it is wrapped unchecked and the public methods need not
            // declare it.
            throw new RuntimeException(e);
        }
    }

    private long[] byteArrayToLongArray( byte[] values ) {
        // A partial trailing long is rejected; for example, 16 bytes give a two-element result,
        // read in order.
        if( (values.length % 8) != 0 ) {
            throw new IllegalArgumentException("byte[] is not a multiple of 8 bytes");
        }
        long[] result = new long[values.length / 8];
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(values);
            try {
                DataInputStream dis = new DataInputStream(bais);
                for( int i = 0; i < result.length; i++ ) {
                    result[i] = dis.readLong();
                }
            } finally {
                bais.close();
            }
            return result;
        }
        catch(IOException e) {
            throw new RuntimeException(e);
        }
    }
}
