package com.torrotix.vfs;

/**
 * Defaults of the artifact store.
 */
public class StorageConstants {

    /**
     * The digest that addresses stored content and change sets.
     */
    public static final String DEFAULT_ALGORITHM = "SHA-256";

    /**
     * The text encoding of stored digest values.
     */
    public static final String DEFAULT_ENCODING = "hex";
}
