/*
 * Holds a file-creation mask limited to the low twelve permission bits and applies it to requested
 * modes. A process-wide instance is built at class load from a system property parsed as octal,
 * with 0022 as the fallback. Copies give callers their own adjustable value.
 */
package com.torrotix.integration.origami.commons.util.unix;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public class UMask {

    /* SINGLETON */

    /**
     * Singleton instance.
     */
    private static final UMask globalInstance;

    /**
     * Returns the singleton instance.
     * @return the singleton instance
     */
    public static UMask getGlobalInstance() {
        return UMask.globalInstance;
    }

    /* FACTORY */

    public static UMask create(final int initialValue) {
        return new UMask(initialValue);
    }

    public static UMask createFromSystem() {
        int initialValue;
        try {
            final String s = System.getProperty(UMASK_KEY, DEFAULT_UMASK);
            // Radix 8 means a property value of 027 yields 23 decimal; any unparsable text falls
            // back to the default.
            initialValue = Integer.parseInt(s, 8);
        }
        catch (final NumberFormatException ex) {
            initialValue = Integer.parseInt(DEFAULT_UMASK, 8);
        }

        return create(initialValue);
    }

    public static UMask createFromGlobalInstance() {
        return getGlobalInstance().copy();
    }

    /* CLASS INITIALIZATION */

    static {
        globalInstance = createFromSystem();
    }

    /* STATIC CONSTANTS */

    private static final int MASK = 07777;
    private static final String DEFAULT_UMASK = "0022";
    private static final String UMASK_KEY = "com.torrotix.integration.origami.process.unix.umask";

    /* ENCAPSULTATION */

    /** Constrained to {@link #MASK} */
    private volatile int value;

    private UMask(final int initialValue) {
        // Bits above 07777 are dropped, so create(010755) stores 0755.
        this.value = initialValue & MASK;
    }

    /* ACCESSORS */

    public UMask copy() {
        return new UMask(this.value);
    }

    public int get() { return this.value; }

    public void set(final int newValue) {
        this.value = newValue & MASK;
    }

    public int getMode(final int mode) {
        // Clears every bit that the mask holds; with the default 0022, a requested 0666 becomes
        // 0644.
        return (mode & ~get()) & MASK;
    }
}
