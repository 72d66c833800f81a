package com.torrotix.commons.net;

import junit.framework.TestCase;

import org.junit.Test;

/**
 * Test class for the NetUtils class. 
 *
 */
@SuppressWarnings("nls")
public class NetUtilsTestCase extends TestCase {

    /**
     * Test the valid CIDR checking for good and bad CIDR's.
     */
    @Test
    public void testIsValidCidr() {
        
        // valid cidr tests
        String goodCidr1 = "192.168.10.0/24"; //$NON-NLS-1$
        String goodCidr2 = "10.15.6.99/16";   //$NON-NLS-1$
        String goodCidr3 = "0.0.0.0/0";     //$NON-NLS-1$
        String goodCidr4 = "72.15.67.54/0"; //$NON-NLS-1$
        String goodCidr5 = "192.168.10.78/32"; //$NON-NLS-1$
        
        assertTrue(NetUtils.isValidCidr(goodCidr1));
        assertTrue(NetUtils.isValidCidr(goodCidr2));
        assertTrue(NetUtils.isValidCidr(goodCidr3));
        assertTrue(NetUtils.isValidCidr(goodCidr4));
        assertTrue(NetUtils.isValidCidr(goodCidr5));
        
        // invalid cidr tests
        String badCidr1 = "192.168.0.1";         //$NON-NLS-1$
        // The prefix bounds are inclusive. /0 and /32 pass, while /-1 and /33 fail.
        String badCidr2 = "192.168.0.1/33";       //$NON-NLS-1$
        String badCidr3 = "192.168.0.1/-1";       //$NON-NLS-1$
        String badCidr4 = "192.168.0.1/h";        //$NON-NLS-1$
        String badCidr5 = "a.b.0.1/15";           //$NON-NLS-1$
        // A null input must return false rather than throw.
        String badCidr6 = null;
        String badCidr7 = "1.1.0.1/";             //$NON-NLS-1$
        // A bare number with no dots and no slash is rejected.
        String badCidr8 = "30";                   //$NON-NLS-1$
        
        assertFalse(NetUtils.isValidCidr(badCidr1));
        assertFalse(NetUtils.isValidCidr(badCidr2));
        assertFalse(NetUtils.isValidCidr(badCidr3));
        assertFalse(NetUtils.isValidCidr(badCidr4));
        assertFalse(NetUtils.isValidCidr(badCidr5));
        assertFalse(NetUtils.isValidCidr(badCidr6));
        assertFalse(NetUtils.isValidCidr(badCidr7));
        assertFalse(NetUtils.isValidCidr(badCidr8));
        
    }
    
    /**
     * Test the valid IP checking for good and bad IP addresses.
     */
    @Test
    public void testIsValidIp() {
        String goodIp1 = "192.168.10.2"; //$NON-NLS-1$
        String goodIp2 = "0.0.0.0";      //$NON-NLS-1$
        
        // Each octet must lie in 0 to 255, and 256 is one past the limit.
        String badIp1 = "256.1.5.6";     //$NON-NLS-1$
        String badIp2 = "0.5.2.a";       //$NON-NLS-1$
        // Exactly four octets are required.
        String badIp3 = "1.4";           //$NON-NLS-1$
        String badIp4 = "p";             //$NON-NLS-1$
        String badIp5 = "";              //$NON-NLS-1$
        String badIp6 = null;
        
        assertTrue(NetUtils.isValidIp(goodIp1));
        assertTrue(NetUtils.isValidIp(goodIp2));
        
        assertFalse(NetUtils.isValidIp(badIp1));
        assertFalse(NetUtils.isValidIp(badIp2));
        assertFalse(NetUtils.isValidIp(badIp3));
        assertFalse(NetUtils.isValidIp(badIp4));
        assertFalse(NetUtils.isValidIp(badIp5));
        assertFalse(NetUtils.isValidIp(badIp6));
    }
    
    /**
     * Test out converting the number of bits in an IP mask
     * into the decimal bit pattern.
     */
    @Test
    public void testMaskToBits() {
        assertEquals(0xFFFFFFFF, NetUtils.maskToBits(32));
        assertEquals(0xFFFFFF00, NetUtils.maskToBits(24));
        assertEquals(0xFFFF0000, NetUtils.maskToBits(16));
        assertEquals(0x00000000, NetUtils.maskToBits(0));
        
        // test out of bounds
        try {
            // Only 0 to 32 is accepted, and any other length throws IllegalArgumentException.
            NetUtils.maskToBits(-1);
            fail();
        }
        catch (IllegalArgumentException e) {
            // expected
        }
        try {
            NetUtils.maskToBits(33);
            fail();
        }
        catch (IllegalArgumentException e) {
            // expected
        }
    }
    
    /**
     * Test converting an IP address to a 32 bit INT.
     */
    @Test
    public void testIpToBits() {
        String ip = "192.168.10.103"; //$NON-NLS-1$
        // Octets are packed most significant first: 192=0xC0, 168=0xA8, 10=0x0A, 103=0x67.
        int expected = 0xC0A80A67;
        
        assertEquals(expected, NetUtils.ipToBits(ip));
        
        ip = "10.15.1.99"; //$NON-NLS-1$
        expected = 0x0A0F0163;
        
        assertEquals(expected, NetUtils.ipToBits(ip));
    }
    
    /**
     * Tests checking if an IP address is in a CIDR address
     */
    @Test
    public void testIpInCidr() {
        
        String cidrTest = "192.168.1.0/24"; //$NON-NLS-1$
        String cidrExact = "192.168.1.124/32"; //$NON-NLS-1$
        // isIpInCidr accepts a bare address, which isValidCidr rejects, and treats it as an exact
        // /32 match.
        String cidrNoMask = "192.168.1.124"; //$NON-NLS-1$
        String cidrAll = "0.0.0.0/0"; //$NON-NLS-1$
        String cidrNone = "72.68.1.0/16"; //$NON-NLS-1$
        
        String goodIp = "192.168.1.124"; //$NON-NLS-1$
        // This differs from goodIp only in the third octet, which is enough to fall outside the
        // /24.
        String badIp1 = "192.168.2.124"; //$NON-NLS-1$
        String badIp2 = "10.15.9.77"; //$NON-NLS-1$
        
        // test good IP address
        assertTrue(NetUtils.isIpInCidr(goodIp, cidrTest));
        assertTrue(NetUtils.isIpInCidr(goodIp, cidrExact));
        assertTrue(NetUtils.isIpInCidr(goodIp, cidrAll));
        assertTrue(NetUtils.isIpInCidr(goodIp, cidrNoMask));
        assertFalse(NetUtils.isIpInCidr(goodIp, cidrNone));
        
        // test bad IP address 1
        assertFalse(NetUtils.isIpInCidr(badIp1, cidrTest));
        assertFalse(NetUtils.isIpInCidr(badIp1, cidrExact));
        assertTrue(NetUtils.isIpInCidr(badIp1, cidrAll));
        assertFalse(NetUtils.isIpInCidr(badIp1, cidrNoMask));
        assertFalse(NetUtils.isIpInCidr(badIp1, cidrNone));
        
        // test bad IP address 2
        assertFalse(NetUtils.isIpInCidr(badIp2, cidrTest));
        assertFalse(NetUtils.isIpInCidr(badIp2, cidrExact));
        assertTrue(NetUtils.isIpInCidr(badIp2, cidrAll));
        assertFalse(NetUtils.isIpInCidr(badIp2, cidrNoMask));
        assertFalse(NetUtils.isIpInCidr(badIp2, cidrNone));
        
    }
}
