/*
 * Gathers identifying facts about the running host and JVM: a SHA-256 fingerprint of its network
 * hardware addresses, the process id, the host name, and MAC strings for given addresses. Each
 * public getter is synchronized on the instance and computes its value on first call, caching it
 * in a field; a null or -1 field means not yet computed. The fingerprint path runs getMacs, sorts
 * the byte arrays with LexicographicOrder, then hashes them, while the PID path parses the runtime
 * bean name. Only the host name and MAC lookups are retried after failure, because only those
 * failures leave their cache empty.
 */
package com.torrotix.air.devilfish;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Helper for obtaining uniquely identifying information for the running process.
 */
public class PlatformHelper {

    private static final Logger log = Logger.getLogger(PlatformHelper.class);

    /**
     * Matches the runtime bean name form "<digits>@<anything>" and captures the leading digits;
     * for "4312@build01", group 1 is "4312".
     */
    private static final Pattern pidNamePattern = Pattern.compile("([0-9]+)@.*");

    private String networkHardwareFingerprint;
    /**
     * -1 means not yet looked up; initPid stores 0 on failure, so a failed lookup is not repeated.
     */
    private int pid = -1;
    private String hostName;
    /**
     * Holds only successful lookups; addresses that yield "" are looked up again on every call.
     */
    private Map<InetAddress, String> addr2mac = new HashMap<InetAddress, String>();

    /**
     * Returns a unique fingerprint of this host based on attached network hardware interfaces.
     */
    public synchronized String getNetworkHardwareFingerprint()
    {
        // An empty fingerprint, stored when SHA-256 is unavailable, is non-null, so it is cached
        // and not recomputed.
        if (networkHardwareFingerprint == null) {
            initNetworkHardwareFingerprint();
        }
        return networkHardwareFingerprint;
    }

    /**
     * Returns the PID of the process.
     */
    public synchronized int getPid() {
        if (pid == -1) {
            initPid();
        }
        return pid;
    }

    /**
     * Returns the system host name, which should not be used to identify this specific agent.
     * The system hostname is prone to change, and may not correspond to any DNS entry.
     * In addition, it could be shared by many agents running as a container or as a virtual host.
     */
    public synchronized String getSystemHostName() {
        // If both lookups below fail, name stays null, so hostName stays null and the next call
        // tries again.
        if (hostName == null) {
            String name = null;
            InetAddress ip = null;

            try {
                ip = InetAddress.getLocalHost();
                // The canonical name needs a reverse lookup; if only that step throws, the
                // fallback reuses the address already obtained and asks just for getHostName.
                name = ip.getCanonicalHostName();
            }
            catch (Exception e) {
                String msg = "Could not resolve canonical hostname";
                log.warn(msg);
                if (log.isDebugEnabled()) {
                    log.debug(msg + ": " + e.getMessage(), e);
                }

                try {
                    // ip is still null when getLocalHost itself threw, so the address is requested
                    // a second time.
                    if (ip == null) {
                        ip = InetAddress.getLocalHost();
                    }
                    name = ip.getHostName();
                }
                catch (Exception ignore) {
                    msg = "Could not resolve any hostname";
                    log.warn(msg);
                    if (log.isDebugEnabled()) {
                        log.debug(msg + ": " + e.getMessage(), e);
                    }
                }
            }

            hostName = name;
        }
        return hostName;
    }

    /**
     * Get a mac address for an ip address.
     *
     * If a MAC address is not available, the empty string will be returned and a debug message
     * logged.
     *
     * @param ip The ip address for the mac address
     */
    public synchronized String getMacForIp(InetAddress ip) {
        String mac = addr2mac.get(ip);
        if (mac != null) {
            return mac;
        }

        try {
            NetworkInterface nic = NetworkInterface.getByInetAddress(ip);
            if (nic == null) {
                return "";
            }

            byte[] hwaddr = nic.getHardwareAddress();
            if (hwaddr == null) {
                return "";
            }

            Formatter fmt = new Formatter();
            try {
                // Each byte becomes a colon plus two uppercase hex digits, so the result starts
                // with a colon: bytes 00 1A 2B give ":00:1A:2B".
                for (byte b : hwaddr) {
                    fmt.format(":%02X", b);
                }
                mac = fmt.toString();
                addr2mac.put(ip, mac);
                return mac;
            }
            finally {
                fmt.close();
            }
        }
        catch (SocketException ignore) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to get MAC address for ip: " + ip.getHostAddress());
            }
        }
        catch (Throwable ignore) {
            log.warn("Unable to get a MAC address because of a JVM error. "
                    + "Your JVM may be out-of-date.");
            if (log.isDebugEnabled()) {
                log.debug("Unable to get MAC address for ip: " + ip.getHostAddress(), ignore);
            }
        }

        return "";
    }

    private void initNetworkHardwareFingerprint() {
        List<byte[]> macs = getMacs();

        // sort so that the ordering in the digest is deterministic
        Collections.sort(macs, new LexicographicOrder());

        MessageDigest dig;
        try {
            dig = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            // Storing "" instead of leaving null marks the fingerprint as computed, so later calls
            // return the empty string without retrying.
            networkHardwareFingerprint = "";
            log.warn("SHA-256 algorithm unavailable. Your JVM may be out-of-date.");
            return;
        }

        // One 4-byte big-endian buffer is reused for every length prefix; clear resets its
        // position so each putInt overwrites the same array that is fed to the digest.
        ByteBuffer buf = ByteBuffer.allocate(4);
        byte[] bufArray = buf.array(); // ok to use when not writing in multiple threads
        // The hash input is the MAC count, then each MAC's length and bytes; the prefixes keep
        // different splits of the same bytes from hashing alike. Two 6-byte MACs give 00000002,
        // 00000006, mac1, 00000006, mac2. With no MACs the digest covers only 00000000 and still
        // yields a fingerprint.
        buf.putInt(macs.size());
        dig.update(bufArray);
        for (byte[] mac : macs) {
            buf.clear();
            buf.putInt(mac.length);
            dig.update(bufArray);
            dig.update(mac);
        }
        byte[] id = dig.digest();

        Formatter fmt = new Formatter();
        try {
            // The 32-byte SHA-256 digest becomes 64 lowercase hex characters.
            for (byte b : id) {
                fmt.format("%02x", b);
            }
            networkHardwareFingerprint = fmt.toString();
        }
        finally {
            fmt.close();
        }
    }

    /**
     * Collects the raw hardware address of each enumerated interface that reports one, skipping
     * null addresses. A failure on one interface drops only that interface; a failure while
     * enumerating happens before the loop and yields an empty list.
     */
    private List<byte[]> getMacs() {
        List<byte[]> macs = new ArrayList<byte[]>();

        try {
            ArrayList<NetworkInterface> nics =
                    Collections.<NetworkInterface>list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nic : nics) {
                try {
                    byte[] mac = nic.getHardwareAddress();
                    if (mac == null) {
                        continue;
                    }
                    macs.add(mac);
                }
                catch (SocketException ignore) {
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to get MAC address", ignore);
                    }
                }
                catch (Throwable ignore) {
                    log.warn("Unable to get MAC address because of a JVM error. "
                            + "Your JVM may be out-of-date.");
                    if (log.isDebugEnabled()) {
                        log.debug("Stack trace", ignore);
                    }
                }
            }
        }
        catch (SocketException ignore) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to get any MAC addresses", ignore);
            }
        }
        catch (Throwable ignore) {
            log.warn("Unable to get any MAC addresses because of a JVM error. "
                    + "Your JVM may be out-of-date.");
            if (log.isDebugEnabled()) {
                log.debug("Stack trace", ignore);
            }
        }

        return macs;
    }

    private void initPid() {
        try {
            RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
            if (bean != null) {
                String name = bean.getName();
                if (name != null) {
                    Matcher matcher = pidNamePattern.matcher(name);
                    if (matcher.matches()) {
                        // Integer.parseInt throws for a digit run too large for int; the catch
                        // below then lets pid fall through to 0.
                        pid = Integer.parseInt(matcher.group(1));
                        return;
                    }
                }
            }
        }
        catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to get PID", e);
            }
        }

        // Reached when the bean or its name is null, the name does not match, or anything above
        // threw.
        pid = 0;
    }

    /**
     * Orders byte arrays element by element as signed bytes, then by length when one is a prefix
     * of the other: {0x80} sorts before {0x01} because 0x80 is -128, and {1,2} before {1,2,3}. It
     * is used only to make the digest input order repeatable.
     */
    private static class LexicographicOrder implements Comparator<byte[]> {
        @Override
        public int compare(byte[] first, byte[] second) {
            int n = Math.min(first.length, second.length);
            for (int i = 0; i < n; ++i) {
                byte x = first[i];
                byte y = second[i];
                if (x != y) {
                    // The difference of two bytes lies in -255..255, so the subtraction cannot
                    // overflow.
                    return x - y;
                }
            }
            return first.length - second.length;
        }
    }
}
