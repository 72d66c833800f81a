/*
 * Holds an immutable Unix permission set: a 12-bit mode plus trimmed user and group names. Three
 * factories feed the private constructor: numeric values directly, octal strings through
 * Integer.parseInt with radix 8, and ls-style text through parseTextMode, which checks
 * MODE_PATTERN and then maps each character position to a mode bit. The constructor range-checks
 * the mode. The getters turn it back into octal with toOctal, or into text with getTextMode, which
 * tests each bit through ModeBits.
 */
package com.torrotix.integration.origami.commons.util.unix;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Bits;
import com.torrotix.integration.origami.commons.util.Check;

import java.util.regex.Pattern;

/**
 * Immutable Unix-like file system permissions.
 */
@SuppressWarnings("unused")
@BridgeMethodsAdded
public final class UnixPermissions {
    //
    // Constants
    //

    private static final String TYPE = ".";

    private static final String READ = "(?:-|r)";

    private static final String WRITE = "(?:-|w)";

    /**
     * Execute slots also accept the special-bit letters: s/S in the owner and group slots for
     * setuid or setgid, and, through TEXEC, t/T in the other slot for the sticky bit.
     */
    private static final String SEXEC = "(?:-|x|s|S)";

    private static final String TEXEC = "(?:-|x|t|T)";

    // extended attributes are platform specific
    private static final String EXATTR = "\\S?";

    /**
     * Used with matches(), so the whole string must be 10 or 11 characters: any type character,
     * three permission triples, and at most one trailing non-space character. Matching is
     * case-sensitive, so "-RWXr-xr-x" is rejected.
     */
    private static final Pattern MODE_PATTERN =
        Pattern.compile(
            TYPE +
                READ + WRITE + SEXEC +
                READ + WRITE + SEXEC +
                READ + WRITE + TEXEC +
                EXATTR);


    //
    // Static
    //

    public static UnixPermissions createFromNumeric(int mode, String user, String group) {
        return new UnixPermissions(mode, user, group);
    }

    public static UnixPermissions createFromText(String mode, String user, String group)
        throws ModeParseException
    {
        Check.nonNull(mode, "mode");
        // Trimming first lets input such as " -rw-r--r-- " pass the whole-string match.
        return createFromNumeric(parseTextMode(mode.trim()), user, group);
    }

    public static UnixPermissions createFromOctal(String mode, String user, String group)
        throws ModeParseException
    {
        Check.nonNull(mode, "mode");

        try {
            // Radix 8 turns "0755" into 493. Values that parse but fall outside 0..07777, such as
            // "10000" or "-1", get past this catch and fail in the constructor with
            // IllegalArgumentException instead.
            int numericMode = Integer.parseInt(mode.trim(), 8);
            return createFromNumeric(numericMode, user, group);
        }
        catch (NumberFormatException e) {
            throw new ModeParseException("Invalid mode: " + mode, e);
        }
    }

    static String toOctal(int mode) {
        // Pads to four octal digits, so 493 becomes "0755" and 2541 becomes "4755".
        return String.format("%04o", mode);
    }

    static int parseTextMode(String modeStr) throws ModeParseException {
        if (!MODE_PATTERN.matcher(modeStr).matches()) {
            throw new ModeParseException("Invalid mode: " + modeStr);
        }

        int mode = 0;


        // -rwsrwsrwt

        char ur = modeStr.charAt(1);
        char uw = modeStr.charAt(2);
        char ux = modeStr.charAt(3);

        char gr = modeStr.charAt(4);
        char gw = modeStr.charAt(5);
        char gx = modeStr.charAt(6);

        char or = modeStr.charAt(7);
        char ow = modeStr.charAt(8);
        char ox = modeStr.charAt(9);


        // Index 0, the type character, is never read. The masks 2048, 1024 and 512 are octal 4000,
        // 2000 and 1000. For "-rwsr-x--T" the conditions are true for 2048 and 64 (ux is 's') and
        // for 512 (ox is 'T'), but false for 1. A lowercase letter asks for both the special bit
        // and execute, while an uppercase letter asks only for the special bit.
        mode = Bits.set(mode, 2048, ux == 'S' || ux == 's');
        mode = Bits.set(mode, 1024, gx == 'S' || gx == 's');
        mode = Bits.set(mode, 512, ox == 'T' || ox == 't');

        // The nine remaining masks run from octal 0400 down to 0001: owner, group, then other,
        // each with read, write and execute.
        mode = Bits.set(mode, 256, ur == 'r');
        mode = Bits.set(mode, 128, uw == 'w');
        mode = Bits.set(mode, 64, ux == 'x' || ux == 's');

        mode = Bits.set(mode, 32, gr == 'r');
        mode = Bits.set(mode, 16, gw == 'w');
        mode = Bits.set(mode, 8, gx == 'x' || gx == 's');

        mode = Bits.set(mode, 4, or == 'r');
        mode = Bits.set(mode, 2, ow == 'w');
        mode = Bits.set(mode, 1, ox == 'x' || ox == 't');

        return mode;
    }


    //
    // Instance
    //

    private final int mode;

    private final String user;

    private final String group;

    private UnixPermissions(int mode, String user, String group) {
        // 0x0fff is octal 07777, the largest value 12 bits hold; negative values are rejected too.
        if (mode < 0 || mode > 0x0fff) {
            throw new IllegalArgumentException(String.format("Invalid mode %04o", mode));
        }

        this.mode = mode;
        // The value returned by Check.nonNull is trimmed, so the getters and toString never see
        // surrounding whitespace.
        this.user = Check.nonNull(user, "user").trim();
        this.group = Check.nonNull(group, "group").trim();
    }

    @Override
    public String toString() {
        // Gives text such as "-rwxr-xr-x user:group".
        return getTextMode() + ' ' + getUser() + ':' + getGroup();
    }

    public int getMode() {
        return mode;
    }

    public String getOctalMode() {
        return toOctal(getMode());
    }

    public String getTextMode() {
        StringBuilder builder = new StringBuilder();

        // The file type is not stored, so the text always starts with '-', even when a different
        // type character was parsed.
        builder.append('-');

        builder.append((isUserReadable() ? 'r' : '-'));
        builder.append((isUserWritable() ? 'w' : '-'));
        // Execute and the special bit share one slot: both give 's', execute alone gives 'x', the
        // special bit alone gives 'S', and neither gives '-'. The group slot follows the same
        // rule, and the other slot uses 't'/'T' for sticky.
        if (isUserExecutable() && isSetUid()) {
            builder.append('s');
        }
        else if (isUserExecutable()) {
            builder.append('x');
        }
        else if (isSetUid()) {
            builder.append('S');
        }
        else {
            builder.append('-');
        }

        builder.append((isGroupReadable() ? 'r' : '-'));
        builder.append((isGroupWritable() ? 'w' : '-'));
        if (isGroupExecutable() && isSetGid()) {
            builder.append('s');
        }
        else if (isGroupExecutable()) {
            builder.append('x');
        }
        else if (isSetGid()) {
            builder.append('S');
        }
        else {
            builder.append('-');
        }

        builder.append((isOtherReadable() ? 'r' : '-'));
        builder.append((isOtherWritable() ? 'w' : '-'));
        if (isOtherExecutable() && isSticky()) {
            builder.append('t');
        }
        else if (isOtherExecutable()) {
            builder.append('x');
        }
        else if (isSticky()) {
            builder.append('T');
        }
        else {
            builder.append('-');
        }

        return builder.toString();
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    public boolean isSetUid() {
        return ModeBits.isSetUid(getMode());
    }

    public boolean isSetGid() {
        return ModeBits.isSetGid(getMode());
    }

    public boolean isSticky() {
        return ModeBits.isSticky(getMode());
    }

    public boolean isUserReadable() {
        return ModeBits.isUserReadable(getMode());
    }

    public boolean isUserWritable() {
        return ModeBits.isUserWritable(getMode());
    }

    public boolean isUserExecutable() {
        return ModeBits.isUserExecutable(getMode());
    }

    public boolean isGroupReadable() {
        return ModeBits.isGroupReadable(getMode());
    }

    public boolean isGroupWritable() {
        return ModeBits.isGroupWritable(getMode());
    }

    public boolean isGroupExecutable() {
        return ModeBits.isGroupExecutable(getMode());
    }

    public boolean isOtherReadable() {
        return ModeBits.isOtherReadable(getMode());
    }

    public boolean isOtherWritable() {
        return ModeBits.isOtherWritable(getMode());
    }

    public boolean isOtherExecutable() {
        return ModeBits.isOtherExecutable(getMode());
    }
}
