package com.torrotix.integration.origami.commons.util.windows;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.List;

/**
 * Windows &lt;command&gt; utility methods.  This class is static, and all methods are thread-safe.
 */
@BridgeMethodsAdded
public class CmdUtil {
    private CmdUtil() {
        throw new UnsupportedOperationException();
    }


    //
    // Constants
    //

    /**
     * Characters which, if present and the argument isn't quoted, will cause an argument to be quoted.  If an argument
     * has any of these characters, it will be quoted.
     */
    private static final String WS = " \t";

    /**
     * Characters which, if present and the argument isn't quoted, will cause an argument to be quoted.  If an argument
     * has any of these characters, it will be quoted.
     */
    private static final String CMDWS = ";=,";

    /**
     * Characters which, if present and the argument isn't quoted, will cause an argument to be quoted.  If an argument
     * has any of these characters, it will be quoted.
     */
    private static final String SPECIAL = WS + CMDWS + '"';

    /**
     * Special characters, that are escaped with a caret when cmd characters are to be quoted.
     */
    private static final String CMDSPECIAL = "()%!^<>&|";


    //
    // Methods
    //

    public static String buildCommand(List<String> command) {
        return buildCommand(false, command);
    }

    public static String buildCommand(boolean quoteCmdChars, List<String> command) {
        return buildCommand(quoteCmdChars, command.toArray(new String[command.size()]));
    }

    public static String buildCommand(String... command) {
        return buildCommand(false, command);
    }

    public static String buildCommand(boolean quoteCmdChars, String... command) {
        String result = "";

        // An empty command is rejected here because join reads element 0.
        if (command.length == 0) {
            throw new IllegalArgumentException("command is empty");
        }

        // don't modify passed argument array
        command = command.clone();

        for (int i = 0; i < command.length; i++) {
            if (quoteCmdChars == true) {
                // Carets are added before argument quoting so that they end up inside any quotes
                // quoteArg adds.
                command[i] = quoteCmd(command[i]);
            }

            command[i] = quoteArg(command[i]);
        }

        result = join(command);

        // With more than one argument the whole line gets an extra outer pair of quotes. For
        // example {"a b", "c"} becomes ""a b" c". A single argument gets no outer quotes.
        if (command.length > 1) {
            // surround all arguments by quotes
            result = '"' + result + '"';
        }

        return result;
    }


    //
    // Internal
    //

    private static String quoteArg(String arg) {
        String result;
        if (arg.length() == 0) {
            // An empty argument becomes "" so it is still passed as an argument instead of
            // vanishing.
            result = "\"\"";
        }
        else if (contains(arg, SPECIAL)) {
            // Backslashes are doubled only when they precede a double quote or the closing quote.
            // Elsewhere they stay literal. For example, a b\ becomes "a b\\" and a "b" becomes "a
            // \"b\"".
            StringBuilder sb = new StringBuilder();
            sb.append('"');
            char[] cs = arg.toCharArray();
            // runs once more at the end to append the closing quote
            for (int i = 0, nbs; i <= cs.length; i++) {
                // count the number of backslashes
                for (nbs = 0; i < cs.length && cs[i] == '\\'; i++, nbs++) {
                    // intentionally empty
                }
                // Reached after counting trailing backslashes. They are doubled so that the
                // closing quote is not escaped.
                if (i == cs.length) {
                    // escape all backslashes at end
                    for (int j = 0; j < nbs; j++) {
                        sb.append("\\\\");
                    }
                    sb.append('"');
                    break;
                }
                else if (cs[i] == '"') {
                    // escape all backslashes
                    for (int j = 0; j < nbs; j++) {
                        sb.append("\\\\");
                    }
                    // The quote itself gets one backslash after its preceding backslashes are
                    // doubled. For example \" becomes \\\".
                    sb.append('\\');
                    sb.append(cs[i]);
                }
                else {
                    // don't escape backslashes
                    for (int j = 0; j < nbs; j++) {
                        sb.append('\\');
                    }
                    sb.append(cs[i]);
                }
            }
            result = sb.toString();
        }
        else {
            result = arg;
        }
        return result;
    }

    private static String quoteCmd(String arg) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            // Every occurrence of each CMDSPECIAL character gets a caret, for example a&b becomes
            // a^&b.
            if (CMDSPECIAL.indexOf(c) < 0) {
                sb.append(c);
            }
            else {
                // if cmd special, then _all_ occurrences must be escaped
                sb.append('^').append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Joins the given array using a single white space, to separate each element.
     *
     * @param xs
     *            the array of strings to join together, must not be empty
     * @return The joined elements.
     */
    private static String join(String... xs) {
        StringBuilder sb = new StringBuilder();
        // xs must not be empty; buildCommand guarantees this by rejecting an empty command.
        sb.append(xs[0]);
        for (int i = 1; i < xs.length; i++) {
            sb.append(' ').append(xs[i]);
        }
        return sb.toString();
    }

    /**
     * Tests if the given string contains any of the given characters.
     *
     * @param s
     *            the string that is tested
     * @param chars
     *            the array of characters that are tested for
     * @return {@code true} iff any of the characters in {@code chars} is an element of {@code s}
     */
    private static boolean contains(String s, String chars) {
        boolean result = false;
        for (char c : chars.toCharArray()) {
            if (s.indexOf(c) != -1) {
                result = true;
                break;
            }
        }
        return result;
    }
}
