/*
 * Static helpers for expression-language pages: escape-letter parsing, joining sequences,
 * BigDecimal min and max, integer division, HTML line-break and whitespace rewriting, date and
 * JSON formatting, hex output and SHA-1 or MD5 digests. No mutable state is shared. The two
 * patterns are read-only, and each call builds its own Formatter, Gson or MessageDigest. join goes
 * through toIterator and toString, and min and max go through toBigDecimal.
 */
package com.torrotix.anthill3.web.functions;

import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.el.ELException;

import org.apache.commons.codec.binary.Hex;

public final class Functions {
    /**
     * The two-character CRLF is listed first so it counts as one break rather than two.
     */
    private static final Pattern NL = Pattern.compile("\r\n|\n|\r");
    private static final Pattern WS = Pattern.compile("\\s+");

    // Parsing

    public static String ch(String c) throws ELException {
        // Maps one escape letter to its control character. "u" plus hex digits gives that code
        // unit, e.g. "u41" parses to 65. Empty or unknown input ends in ELException, bad hex in
        // NumberFormatException and null in NullPointerException.
        if (c.equals("b")) {
            return "\b";
        }
        if (c.equals("t")) {
            return "\t";
        }
        if (c.equals("n")) {
            return "\n";
        }
        if (c.equals("f")) {
            return "\f";
        }
        if (c.equals("r")) {
            return "\r";
        }
        if (c.startsWith("u")) {
            return String.valueOf((char) Integer.parseInt(c.substring(1), 16));
        }
        throw new ELException("Invalid character");
    }

    // Collections

    public static String join(Object items, String separator) throws ELException {
        // Null items give an empty string, a null separator joins with nothing between, and null
        // elements print as empty, so [1, null, 3] with "," gives "1,,3".
        String result = "";
        if (items != null) {
            StringBuilder buffer = new StringBuilder();
            Iterator<?> i = Functions.toIterator(items);
            if (i.hasNext()) {
                buffer.append(toString(i.next()));
                if (separator != null) {
                    while (i.hasNext()) {
                        buffer.append(separator);
                        buffer.append(toString(i.next()));
                    }
                }
                else {
                    while (i.hasNext()) {
                        buffer.append(toString(i.next()));
                    }
                }
            }
            result = buffer.toString();
        }
        return result;
    }

    private static String toString(Object o) {
        String result = "";
        if (o != null) {
            result = String.valueOf(o);
        }
        return result;
    }

    private static Iterator<?> toIterator(Object o) throws ELException {
        if (o == null) {
            throw new NullPointerException("o");
        }

        Object iterator;
        if (o.getClass().isArray()) {
            // This calls the ArrayIterator in com.torrotix.integration.origami.commons.util.iterator, not the class
            // in this package.
            iterator = com.torrotix.integration.origami.commons.util.iterator.ArrayIterator.get(o);
        }
        else if (o instanceof Collection) {
            Collection<?> collection = (Collection<?>) o;
            iterator = collection.iterator();
        }
        else if (o instanceof Iterator) {
            iterator = (Iterator<?>) o;
        }
        else if (o instanceof Enumeration) {
            // Collections.list drains the Enumeration up front. An Iterator argument is likewise
            // used up by its caller.
            Collection<?> collection = Collections.list((Enumeration<?>) o);
            iterator = collection.iterator();
        }
        else {
            // Any other type, such as a Map or a plain String, ends here.
            throw new ELException("Unable to coerce Object to Iterator");
        }

        return (Iterator<?>) iterator;
    }

    // Numbers

    public static Number min(Number x, Number y) {
        // Both sides become BigDecimal so mixed types compare by value. The result is always a
        // BigDecimal, and on equal values BigDecimal.min returns x.
        BigDecimal xBig = toBigDecimal(x);
        BigDecimal yBig = toBigDecimal(y);
        return xBig.min(yBig);
    }

    public static Number max(Number x, Number y) {
        BigDecimal xBig = toBigDecimal(x);
        BigDecimal yBig = toBigDecimal(y);
        return xBig.max(yBig);
    }

    public static BigInteger idiv(BigInteger x, BigInteger y) {
        // Truncates toward zero, e.g. -7 divided by 2 gives -3. A zero divisor throws
        // ArithmeticException.
        return x.divide(y);
    }

    private static BigDecimal toBigDecimal(Number n) {
        BigDecimal result;
        if (n instanceof BigDecimal) {
            result = (BigDecimal) n;
        }
        else if (n instanceof BigInteger) {
            result = new BigDecimal((BigInteger) n);
        }
        else if (n instanceof Long) {
            Long l = (Long) n;
            // Long goes through BigInteger because doubleValue() would round values beyond 2^53.
            result = new BigDecimal(BigInteger.valueOf(l.longValue()));
        }
        else {
            // Doubles keep their exact binary value, so 0.1 becomes
            // 0.1000000000000000055511151231257827.... Integer, Short and Byte pass exactly
            // through double, and a null n throws NullPointerException here.
            result = new BigDecimal(n.doubleValue());
        }
        return result;
    }

    // Strings

    public static String htmlBreaks(String s) {
        String result = "";
        if (s != null) {
            Matcher m = NL.matcher(s);
            result = m.replaceAll("<br/>");
        }
        return result;
    }

    public static String noBreaks(String s) {
        String result = "";
        if (s != null) {
            Matcher m = WS.matcher(s);
            // Each run of whitespace, including line breaks, becomes one &nbsp;, so "a   b" gives
            // "a&nbsp;b".
            result = m.replaceAll("&nbsp;");
        }
        return result;
    }

    // Formatting Methods

    public static String formatDate(DateFormat format, Date date) {
        // A null date gives an empty string. DateFormat is not synchronized, so a shared format
        // needs outside coordination.
        return date == null ? "" : format.format(date);
    }

    // JSON Methods

    public static String toJson(Object obj) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Null fields are written rather than omitted, and the output is indented over several
        // lines.
        gsonBuilder.serializeNulls();
        gsonBuilder.setPrettyPrinting();

        String json = gsonBuilder.create().toJson(obj);

        return (json == null ? null : json.trim());
    }

    // Hex Methods

    public static String toHex(Object obj, boolean delimit) {
        byte[] data = null;
        // BigInteger bytes are two's complement with a sign byte where needed, so 255 gives 00 ff.
        // String bytes use the platform default charset. Any other type, or null, gives an empty
        // string.
        if (obj instanceof byte[]) {
            data = (byte[]) obj;
        }
        else if (obj instanceof BigInteger) {
            data = ( (BigInteger) obj ).toByteArray();
        }
        else if (obj instanceof String) {
            data = ( (String) obj ).getBytes();
        }

        String hex = "";
        if (data != null) {
            if (delimit) {
                Formatter f = new Formatter();
                for (byte b : data) {
                    // Masking turns -1 into 255 so it prints as ff rather than sign-extended.
                    // Delimited output is lower case, e.g. bytes 10 and -1 give 0a:ff.
                    f.format(":%02x", (b & 0xff));
                }
                String formatted = f.toString();
                // drop the leading delimiter; empty input yields no output
                hex = formatted.isEmpty() ? "" : formatted.substring(1);
            }
            else {
                // Undelimited output is upper case, so the same bytes give 0AFF.
                hex = Hex.encodeHexString(data).toUpperCase();
            }
        }
        return hex;
    }

    // Hashing

    public static byte[] sha1(byte[] input)
        throws NoSuchAlgorithmException
    {
        // A fresh digest per call, because MessageDigest holds state between updates. SHA-1 yields
        // 20 bytes.
        MessageDigest digest = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
        return digest.digest(input);
    }

    public static byte[] md5(byte[] input)
        throws NoSuchAlgorithmException
    {
        // MD5 yields 16 bytes.
        MessageDigest digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
        return digest.digest(input);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private Functions() {
    }
}
