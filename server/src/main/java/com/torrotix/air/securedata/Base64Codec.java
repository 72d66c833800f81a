package com.torrotix.air.securedata;

import java.util.Base64;

/**
 * Turns bytes into Base64 text (standard alphabet, with padding) and back.
 */
public class Base64Codec {

    public String encodeToString(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * @throws IllegalArgumentException if the text is not Base64
     */
    public byte[] decodeFromString(String text) {
        return Base64.getDecoder().decode(text);
    }
}
