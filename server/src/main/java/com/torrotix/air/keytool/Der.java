/*
 * Builds DER elements as byte arrays that nest by concatenation. tlv frames any content with a tag
 * and a length, the other builders make their content and pass it to tlv, and sequence joins
 * finished elements. bitStringContent works the other way, reading headers to pull the key bits
 * out of an encoded SubjectPublicKeyInfo.
 */
package com.torrotix.air.keytool;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The few DER (ASN.1) encodings a certificate needs.
 */
final class Der {

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = value.length;
        // Lengths below 128 use the short form, one byte. Longer ones use the long form: 0x80 plus
        // the count of length bytes, then those bytes big-endian. A length of 300 gives 0x82 0x01
        // 0x2C.
        if (length < 128) {
            out.write(length);
        }
        else {
            byte[] bytes = BigInteger.valueOf(length).toByteArray();
            // toByteArray adds a leading zero sign byte when the top bit is set, so 200 becomes
            // 0x00 0xC8. That byte is dropped, which encodes 200 as 0x81 0xC8.
            int start = bytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (bytes.length - start));
            out.write(bytes, start, bytes.length - start);
        }
        out.write(value, 0, length);
        return out.toByteArray();
    }

    static byte[] sequence(byte[]... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] item : items) {
            write(out, item);
        }
        return tlv(0x30, out.toByteArray());
    }

    static byte[] integer(BigInteger value) {
        return tlv(0x02, value.toByteArray());
    }

    static byte[] oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one byte, 40 times the first plus the second, so "1.2" gives
        // 42.
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]);
            // This is the index of the highest set bit; or-ing in 1 makes arc 0 give 0 rather than
            // -1, so a zero arc still writes one byte. Arc 840 has index 9 and becomes 0x86 then
            // 0x48.
            int shift = 63 - Long.numberOfLeadingZeros(arc | 1);
            for (int s = shift / 7 * 7; s > 0; s -= 7) {
                out.write((int) ((arc >>> s) & 0x7f) | 0x80);
            }
            out.write((int) (arc & 0x7f));
        }
        return tlv(0x06, out.toByteArray());
    }

    /**
     * UTCTime for the years 1950 to 2049, GeneralizedTime otherwise.
     */
    static byte[] time(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        boolean utc = year >= 1950 && year < 2050;
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(utc ? 0x17 : 0x18, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] bitString(byte[] bits) {
        byte[] value = new byte[bits.length + 1];
        // The first content byte counts the unused bits in the last byte. It stays 0, so the input
        // must hold whole bytes.
        System.arraycopy(bits, 0, value, 1, bits.length);
        return tlv(0x03, value);
    }

    /**
     * @return the key bits of a SubjectPublicKeyInfo: its BIT STRING without the unused-bits byte
     */
    static byte[] bitStringContent(byte[] subjectPublicKeyInfo) {
        int[] outer = header(subjectPublicKeyInfo, 0);
        int[] algorithm = header(subjectPublicKeyInfo, outer[0]);
        int[] bits = header(subjectPublicKeyInfo, algorithm[0] + algorithm[1]);
        // The algorithm element starts at the outer value, and the BIT STRING follows it. The
        // minus one drops the unused-bits byte.
        byte[] result = new byte[bits[1] - 1];
        System.arraycopy(subjectPublicKeyInfo, bits[0] + 1, result, 0, result.length);
        return result;
    }

    /**
     * @return the offset of the value and its length, for the element at offset
     */
    private static int[] header(byte[] der, int offset) {
        // The tag is taken as a single byte, and the length comes from the next byte, in short or
        // long form.
        int length = der[offset + 1] & 0xff;
        int start = offset + 2;
        if (length >= 0x80) {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (der[start++] & 0xff);
            }
        }
        return new int[] { start, length };
    }

    static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private Der() {
    }
}
