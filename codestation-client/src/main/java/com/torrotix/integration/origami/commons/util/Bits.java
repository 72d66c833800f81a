package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provide convenience methods for bit manipulation on int/long types.  Static methods also provide the
 * same operations in a thread safe manner against atomic types while returning the result.
 */
@BridgeMethodsAdded
public final class Bits {

    /**
     * Atomic operation to clear bits
     *
     * @param value
     * @param bits
     *
     * @return   Updated value
     */
    public static int clear(AtomicInteger value, int bits) {
        // Compare-and-set loop. It re-reads and retries whenever another thread changed the value
        // between get() and compareAndSet(), so no concurrent update is lost. The result is the
        // value this call wrote: clearing 0b0010 from 0b1011 returns 0b1001.
        int result = 0;

        boolean success = false;
        while (!success) {
            int read = value.get();
            int cleared = Bits.clear(read, bits);
            success = value.compareAndSet(read, cleared);
            result = cleared;
        }

        return result;
    }

    /**
     * Atomic operation to clear bits
     *
     * @param value
     * @param bits
     * @return  Updated value
     */
    public static long clear(AtomicLong value, long bits) {
        // Same retry loop as the int version. The returned value is the one this call's successful
        // compareAndSet() stored, not a later re-read.
        long result = 0;

        boolean success = false;
        while (!success) {
            long read = value.get();
            long cleared = Bits.clear(read, bits);
            success = value.compareAndSet(read, cleared);
            result = cleared;
        }

        return result;
    }


    /**
     * Clear bits
     *
     * @param value
     * @param bits
     * @return  Updated value with bits cleared
     */
    public static int clear(int value, int bits) {
        // Removes every bit present in bits: 0b1011 & ~0b0010 = 0b1001. Bits that were not set
        // stay unset.
        return value & ~bits;
    }


    /**
     * Clear bits
     *
     * @param value
     * @param bits
     * @return  Updated value with bits cleared
     */
    public static long clear(long value, long bits) {
        return value & ~bits;
    }


    /**
     * Atomic operation to invert bits
     *
     * @param value
     * @param bits
     *
     * @return Updated value
     */
    public static int invert(AtomicInteger value, int bits) {
        // Retries like clear(). Two concurrent inversions of the same bits both apply and cancel
        // each other; neither is lost.
        int result = 0;

        boolean success = false;
        while (!success) {
            int read = value.get();
            int inverted = Bits.invert(read, bits);
            success = value.compareAndSet(read, inverted);
            result = inverted;
        }

        return result;
    }


    /**
     * Atomic operation to invert bits
     *
     * @param value
     * @param bits
     *
     * @return Updated value
     */
    public static long invert(AtomicLong value, long bits) {
        long result = 0;

        boolean success = false;
        while (!success) {
            long read = value.get();
            long inverted = Bits.invert(read, bits);
            success = value.compareAndSet(read, inverted);
            result = inverted;
        }

        return result;
    }


    /**
     * Invert the specified bits
     *
     * @param value
     * @param bits
     * @return  Value with specified bits inverted
     */
    public static int invert(int value, int bits) {
        // XOR toggles each bit in bits: 0b1010 ^ 0b0110 = 0b1100. Applying it twice restores the
        // input.
        return value ^ bits;
    }


    /**
     * Invert the specified bits
     *
     * @param value
     * @param bits
     * @return  Value with specified bits inverted
     */
    public static long invert(long value, long bits) {
        return value ^ bits;
    }


    /**
     * Is any of the specified bits set?
     *
     * @param value
     * @param bits
     * @return  True if any of the specified bits are set
     */
    public static boolean isAnySet(AtomicInteger value, int bits) {
        // A single read, not a loop, so the answer may already be stale when it is returned. A
        // bits of 0 always gives false.
        int current = value.get();
        return (current & bits) != 0;
    }


    /**
     * Is any of the specified bits set?
     *
     * @param value
     * @param bits
     * @return  True if any of the specified bits are set
     */
    public static boolean isAnySet(AtomicLong value, long bits) {
        long current = value.get();
        return (current & bits) != 0;
    }


    /**
     * Is any of the specified bits set?
     *
     * @param value
     * @param bits
     * @return  True if any of the specified bits are set
     */
    public static boolean isAnySet(int value, int bits) {
        return (value & bits) != 0;
    }


    /**
     * Is any of the specified bits set?
     *
     * @param value
     * @param bits
     * @return  True if any of the specified bits are set
     */
    public static boolean isAnySet(long value, long bits) {
        return (value & bits) != 0;
    }


    /**
     * Are all of the specified bits set?
     *
     * @param value
     * @param bits
     * @return True if all of the specified bits are set
     */
    public static boolean isSet(AtomicInteger value, int bits) {
        // A bits of 0 always gives true, since (x & 0) == 0. With bits 0b0110, 0b0111 passes and
        // 0b0101 fails.
        int current = value.get();
        return (current & bits) == bits;
    }


    /**
     * Are all of the specified bits set?
     *
     * @param value
     * @param bits
     * @return True if all of the specified bits are set
     */
    public static boolean isSet(AtomicLong value, long bits) {
        long current = value.get();
        return (current & bits) == bits;
    }


    /**
     * Are all of the specified bits set?
     *
     * @param value
     * @param bits
     * @return True if all of the specified bits are set
     */
    public static boolean isSet(int value, int bits) {
        return (value & bits) == bits;
    }


    /**
     * Are all of the specified bits set?
     *
     * @param value
     * @param bits
     * @return True if all of the specified bits are set
     */
    public static boolean isSet(long value, long bits) {
        return (value & bits) == bits;
    }


    /**
     * Atomic operation to set bits
     *
     * @param value
     * @param bits
     */
    public static int set(AtomicInteger value, int bits) {
        // Returns the value stored by this call's successful compareAndSet(): setting 0b0100 on
        // 0b0001 returns 0b0101.
        int result = 0;

        boolean success = false;
        while (!success) {
            int read = value.get();
            int updated = Bits.set(read, bits);
            success = value.compareAndSet(read, updated);
            result = updated;
        }

        return result;
    }


    /**
     * Atomic operation to set or clear bits depending on flag
     *
     * @param value
     * @param bits
     * @param flag
     */
    public static int set(AtomicInteger value, int bits, boolean flag) {
        // The flag only picks between the atomic set and clear, so the update is still one
        // compare-and-set.
        if (flag) {
            return set(value, bits);
        } else {
            return clear(value, bits);
        }
    }


    /**
     * Atomic operation to set bits
     *
     * @param value
     * @param bits
     * @return Updated value
     */
    public static long set(AtomicLong value, long bits) {
        long result = 0;

        boolean success = false;
        while (!success) {
            long read = value.get();
            long updated = Bits.set(read, bits);
            success = value.compareAndSet(read, updated);
            result = updated;
        }

        return result;
    }


    /**
     * Set bits
     *
     * @param value
     * @param bits
     * @return  Value with the specified bits set
     */
    public static int set(int value, int bits) {
        // OR keeps existing bits: 0b0001 | 0b0100 = 0b0101. Setting a bit that is already set
        // changes nothing.
        return value | bits;
    }


    /**
     * Set or clear bits depending on flag
     *
     * @param value
     * @param bits
     * @return  Value with the specified bits set or cleared
     */
    public static int set(int value, int bits, boolean flag) {
        if (flag) {
            return set(value, bits);
        } else {
            return clear(value, bits);
        }
    }

    /**
     * Set bits
     *
     * @param value
     * @param bits
     * @return  Value with the specified bits set
     */
    public static long set(long value, long bits) {
        return value | bits;
    }


    /**
     * Set or clear bits depending on flag
     *
     * @param value
     * @param bits
     * @return  Value with the specified bits set or cleared
     */
    public static long set(long value, long bits, boolean flag) {
        if (flag) {
            return set(value, bits);
        } else {
            return clear(value, bits);
        }
    }


    /**
     * Throws even when invoked through reflection, so no instance can be created.
     */
    private Bits() {
        // do not instantiate
        throw new UnsupportedOperationException();
    }
}
