/*
 * Renders a pair of permission bit sets as a chmod-style symbolic expression. The mask chooses
 * which bits to mention, and the mode says whether each mentioned bit is added or removed. Both
 * values are range-checked when the static factory builds the object. toString walks the twelve
 * bits from ModeBits in a fixed order and joins the chosen operations with commas.
 */
package com.torrotix.integration.origami.commons.util.unix;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Bits;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a symbolic mode expression,
 * created from a numeric mode and mask.
 */
@BridgeMethodsAdded
public class SymbolicMode {

    public static SymbolicMode createFromNumeric(final int mode,
                                                 final int mask) {

        return new SymbolicMode(mode, mask);
    }


    /**
     * Bits to turn on; a bit set here appears in the output only when the mask also holds it.
     */
    final int mode;
    /**
     * Selects which of the twelve permission bits are mentioned; a zero mask yields an empty
     * string.
     */
    final int mask;


    private SymbolicMode(final int mode, final int mask) {
        // Values must lie within 0 to 07777; a negative or wider value such as 010000 is rejected,
        // with its octal form in the message.
        if (mode < 00000 || mode > 07777) {
            throw new IllegalArgumentException(
               String.format("Invalid mode %04o", mode));
        }

        if (mask < 00000 || mask > 07777) {
            throw new IllegalArgumentException(
               String.format("Invalid mask %04o", mask));
        }

        this.mode = mode;
        this.mask = mask;
    }

    @Override
    public String toString() {
        final List<String> operations = new ArrayList<String>();

        // Each bit is emitted only when the mask selects it, with a plus when the mode also has it
        // and a minus otherwise; for example, mode 0644 with mask 0500 gives u+r,u-x.
        if (this.isSetMask(ModeBits.SETUID)) {
            operations.add("u" +
                           (this.isSetMode(ModeBits.SETUID) ? "+" : "-") +
                           "s");
        }

        if (this.isSetMask(ModeBits.SETGID)) {
            operations.add("g" +
                           (this.isSetMode(ModeBits.SETGID) ? "+" : "-") +
                           "s");
        }

        // Unlike the setuid and setgid operations, the sticky operation carries no who prefix.
        if (this.isSetMask(ModeBits.STICKY)) {
            operations.add((this.isSetMode(ModeBits.STICKY) ? "+" : "-") +
                           "t");
        }

        if (this.isSetMask(ModeBits.USER_R)) {
            operations.add("u" +
                           (this.isSetMode(ModeBits.USER_R) ? "+" : "-") +
                           "r");
        }

        if (this.isSetMask(ModeBits.USER_W)) {
            operations.add("u" +
                           (this.isSetMode(ModeBits.USER_W) ? "+" : "-") +
                           "w");
        }

        if (this.isSetMask(ModeBits.USER_X)) {
            operations.add("u" +
                           (this.isSetMode(ModeBits.USER_X) ? "+" : "-") +
                           "x");
        }

        if (this.isSetMask(ModeBits.GROUP_R)) {
            operations.add("g" +
                           (this.isSetMode(ModeBits.GROUP_R) ? "+" : "-") +
                           "r");
        }

        if (this.isSetMask(ModeBits.GROUP_W)) {
            operations.add("g" +
                           (this.isSetMode(ModeBits.GROUP_W) ? "+" : "-") +
                           "w");
        }

        if (this.isSetMask(ModeBits.GROUP_X)) {
            operations.add("g" +
                           (this.isSetMode(ModeBits.GROUP_X) ? "+" : "-") +
                           "x");
        }

        if (this.isSetMask(ModeBits.OTHER_R)) {
            operations.add("o" +
                           (this.isSetMode(ModeBits.OTHER_R) ? "+" : "-") +
                           "r");
        }

        if (this.isSetMask(ModeBits.OTHER_W)) {
            operations.add("o" +
                           (this.isSetMode(ModeBits.OTHER_W) ? "+" : "-") +
                           "w");
        }

        if (this.isSetMask(ModeBits.OTHER_X)) {
            operations.add("o" +
                           (this.isSetMode(ModeBits.OTHER_X) ? "+" : "-") +
                           "x");
        }

        // The first operation is written without a separator, and each later one is preceded by a
        // comma.
        final StringBuilder sb = new StringBuilder();
        final Iterator<String> i = operations.iterator();
        if (i.hasNext()) {
            sb.append(i.next());
        }
        while (i.hasNext()) {
            sb.append(',');
            sb.append(i.next());
        }

        return sb.toString();
    }

    private int getMode() {
        return this.mode;
    }

    private int getMask() {
        return this.mask;
    }

    private boolean isSetMask(final int bit) {
        return Bits.isSet(this.getMask(), bit);
    }

    private boolean isSetMode(final int bit) {
        return Bits.isSet(this.getMode(), bit);
    }
}
