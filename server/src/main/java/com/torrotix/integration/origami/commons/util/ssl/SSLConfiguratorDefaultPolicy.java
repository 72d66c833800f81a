package com.torrotix.integration.origami.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@BridgeMethodsAdded
public class SSLConfiguratorDefaultPolicy
    implements SSLConfiguratorPolicy {

    private static final String SSLv2Hello = "SSLv2Hello";

    /**
     * Allows the definition of black & white listed protocols.
     * <ul><li>Comma delimited list of protocol names.
     * <li>Names prefixed with '+' will be added to the white list.</li>
     * <li>Names prefixed with '-' will be added to the black list.</li>
     * <li>Names without a prefix will be added to the white list.</li>
     * </ul>
     */
    public static final String POLICY_PROTO_CONFIG_PROPERTY = "SSLConfiguratorDefaultPolicy.protoconfig";

    /**
     * Initial white list includes:
     * <ul><li>TLSv1.2</li>
     * <li>TLSv1.1</li>
     * <li>TLSv1</li></ul>
     */
    private static final String[] DEFAULT_WHITE_PROTOS = {
        "TLSv1.2",
        "TLSv1.1",
        "TLSv1"
    };

    /**
     * Initial black list includes:
     * <ul><li>SSLv2</li>
     * <li>SSLv3</li></ul>
     */
    private static final String[] DEFAULT_BLACK_PROTOS = {
        "SSLv2",
        "SSLv3"
    };

    /**
     * Allows the definition of black & white listed ciphers.
     * <ul><li>Comma delimited list of cipher names.
     * <li>Names prefixed with '+' will be added to the white list.</li>
     * <li>Names prefixed with '-' will be added to the black list.</li>
     * <li>Names without a prefix will be added to the white list.</li>
     * </ul>
     */
    public static final String POLICY_CIPHER_CONFIG_PROPERTY = "SSLConfiguratorDefaultPolicy.cipherconfig";

    /**
     * Initial empty white list.
     */
    private static final String[] DEFAULT_WHITE_CIPHERS = new String[0];

    /**
     * Initial empty black list.
     */
    private static final String[] DEFAULT_BLACK_CIPHERS = new String[0];

    private String[] whiteProtos;
    private String[] blackProtos;
    private String[] whiteCiphers;
    private String[] blackCiphers;

    public SSLConfiguratorDefaultPolicy() {
        // Build initial protocol/cipher lists
        Set<String> whiteProtos = new HashSet<String>();
        Collections.addAll(whiteProtos, DEFAULT_WHITE_PROTOS);
        Set<String> blackProtos = new HashSet<String>();
        Collections.addAll(blackProtos, DEFAULT_BLACK_PROTOS);

        Set<String> whiteCiphers = new HashSet<String>();
        Collections.addAll(whiteCiphers, DEFAULT_WHITE_CIPHERS);
        Set<String> blackCiphers = new HashSet<String>();
        Collections.addAll(blackCiphers, DEFAULT_BLACK_CIPHERS);

        // Update from system property (if present)
        String protoString = System.getProperty(POLICY_PROTO_CONFIG_PROPERTY);
        List<String> protoConfig = split(protoString);
        for (String elem : protoConfig) {
            if (elem.startsWith("+")) { // Add to white list
                whiteProtos.add(elem.substring(1));
                blackProtos.remove(elem.substring(1));
            }
            else if (elem.startsWith("-")) { // Add to black list
                blackProtos.add(elem.substring(1));
                whiteProtos.remove(elem.substring(1));
            }
            else { // Default is to add to white list
                whiteProtos.add(elem);
            }
        }

        // Update from system property (if present)
        String cipherString = System.getProperty(POLICY_CIPHER_CONFIG_PROPERTY);
        List<String> cipherConfig = split(cipherString);
        for (String elem : cipherConfig) {
            if (elem.startsWith("+")) { // Add to white list
                whiteCiphers.add(elem.substring(1));
                blackCiphers.remove(elem.substring(1));
            }
            else if (elem.startsWith("-")) { // Add to black list
                blackCiphers.add(elem.substring(1));
                whiteCiphers.remove(elem.substring(1));
            }
            else { // Default is to add to white list
                whiteCiphers.add(elem);
            }
        }

        // Convert sets to arrays
        this.whiteProtos = whiteProtos.toArray(new String[0]);
        this.blackProtos = blackProtos.toArray(new String[0]);

        this.whiteCiphers = whiteCiphers.toArray(new String[0]);
        this.blackCiphers = blackCiphers.toArray(new String[0]);
    }

    public String[] enabledProtocols(String[] supportedProtocols, boolean server) {
        Set<String> enabledProtos = new LinkedHashSet<String>();
        enabledProtos.addAll(Arrays.asList(supportedProtocols));
        if (whiteProtos.length > 0) {
            enabledProtos.retainAll(Arrays.asList(whiteProtos));
        }
        if (blackProtos.length > 0) {
            enabledProtos.removeAll(Arrays.asList(blackProtos));
        }
        if (!server) {
            // SSLv2Hello is only kept for server sockets.
            enabledProtos.remove(SSLv2Hello);
        }
        return enabledProtos.toArray(new String[enabledProtos.size()]);
    }

    public String[] enabledCipherSuites(String[] supportedCipherSuites) {
        Set<String> enabledCipherSuites = new LinkedHashSet<String>();
        Collections.addAll(enabledCipherSuites, supportedCipherSuites);
        // Use original list of supported ciphers for white list,
        // so white listed ciphers are added back even if filtered below.
        Set<String> supportedWhiteChipers = new LinkedHashSet<String>();
        Collections.addAll(supportedWhiteChipers, supportedCipherSuites);
        supportedWhiteChipers.retainAll(Arrays.asList(whiteCiphers));

        // Filter weak ciphers
        for (Iterator<String> itr = enabledCipherSuites.iterator(); itr.hasNext();) {
            String cipher = itr.next();
            if (cipher.contains("_anon_")) { // Don't allow anonymous key exchange (man-in-middle attack).
                itr.remove();
            }
            else if (cipher.contains("_EXPORT_") || cipher.contains("_EXPORT1024_")) { // Don't allow export ciphers
                itr.remove();
            }
            else if (cipher.contains("_NULL_")) { // Don't allow null encryption (NULL == no encryption).
                itr.remove();
            }
            else if (cipher.contains("_DES_")) { // Don't allow Data Encryption Standard (DES).
                itr.remove();
            }
            else if (cipher.contains("_3DES_")) { // Don't allow Triple Data Encryption Standard (3DES).
                itr.remove();
            }
            else if (cipher.contains("_DH_") || cipher.contains("_DHE_")) { // Don't allow Diffie Hellman key exchange.
                itr.remove();
            }
            else if (cipher.contains("_RC4_")) { // Don't allow Rivest Cipher (RC4).
                itr.remove();
            }
            else if (cipher.contains("_MD5")) { // Don't allow MD5 hash. 
                itr.remove();
            }
        }

        // Add back white listed ciphers.
        enabledCipherSuites.addAll(supportedWhiteChipers);

        // Remove black listed ciphers.
        if (blackCiphers.length > 0) {
            enabledCipherSuites.removeAll(Arrays.asList(blackCiphers));
        }

        return enabledCipherSuites.toArray(new String[enabledCipherSuites.size()]);
    }

    private List<String> split(String value) {
        List<String> result = new ArrayList<String>();
        if (value != null) {
            for (String token : value.split(",")) {
                token = token.trim();
                // Only include non-zero length elements
                if (token.length() > 0) {
                    result.add(token);
                }
            }
        }
        return result;
    }
}
