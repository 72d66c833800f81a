package com.torrotix.integration.origami.commons.util.unix;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Bits;

/**
 * Unix does some pretty crazy things with the bits in a file mode.
 * This class is intended to wrap raw bit masks.
 * It provides a little help with predicates for bits with special meanings.
 */
@BridgeMethodsAdded
public final class ModeBits {

    /**
     * When a file is executed by a non-priviledged user,
     * this helps the process run as the owner.
     */
    public static final int SETUID = 04000;
    /**
     * When a file is executed by a non-priviledged user,
     * this helps the process run as the group.
     */
    public static final int SETGID = 02000;
    /**
     * The sticky bit.
     */
    public static final int STICKY = 01000;

    public static final int USER_R = 0400;
    public static final int USER_W = 0200;
    public static final int USER_X = 0100;

    public static final int GROUP_R = 040;
    public static final int GROUP_W = 020;
    public static final int GROUP_X = 010;

    public static final int OTHER_R = 04;
    public static final int OTHER_W = 02;
    public static final int OTHER_X = 01;

    public static boolean isSetUid(final int mode) {
        return Bits.isSet(mode, SETUID);
    }

    public static boolean isSetGid(final int mode) {
        return Bits.isSet(mode, SETGID);
    }

    public static boolean isSticky(final int mode) {
        return Bits.isSet(mode, STICKY);
    }

    public static boolean isUserReadable(final int mode) {
        return Bits.isSet(mode, USER_R);
    }

    public static boolean isUserWritable(final int mode) {
        return Bits.isSet(mode, USER_W);
    }

    public static boolean isUserExecutable(final int mode) {
        return Bits.isSet(mode, USER_X);
    }

    public static boolean isGroupReadable(final int mode) {
        return Bits.isSet(mode, GROUP_R);
    }

    public static boolean isGroupWritable(final int mode) {
        return Bits.isSet(mode, GROUP_W);
    }

    public static boolean isGroupExecutable(final int mode) {
        return Bits.isSet(mode, GROUP_X);
    }

    public static boolean isOtherReadable(final int mode) {
        return Bits.isSet(mode, OTHER_R);
    }

    public static boolean isOtherWritable(final int mode) {
        return Bits.isSet(mode, OTHER_W);
    }

    public static boolean isOtherExecutable(final int mode) {
        return Bits.isSet(mode, OTHER_X);
    }

    private ModeBits() {
        throw new UnsupportedOperationException();
    }
}
