package com.torrotix.commons.util.crypto;

import com.torrotix.integration.origami.commons.util.crypto.SecureRandomHelper;
import com.torrotix.integration.origami.commons.util.crypto.algs.Crypt1Alg;
import com.torrotix.integration.origami.commons.util.crypto.algs.CryptStringAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Encrypts and decrypts stored secrets such as passwords. An encrypted value reads
 * <code>prefix{encoded}</code>, where prefix names the {@link CryptStringAlgorithm} that encoded it,
 * so values written by any registered algorithm can be read back after the default changes.
 * <p>
 * Until a keyed algorithm is made the default (as the agent does with the key from its key store),
 * values are encrypted with a key built into this class: that keeps them out of plain sight but
 * does not protect them from anyone holding this code.
 */
public class CryptStringUtil {

    private static final Logger log = Logger.getLogger(CryptStringUtil.class);

    private static final Pattern ENCRYPTED = Pattern.compile("^([A-Za-z0-9_]+)\\{(.*)\\}$", Pattern.DOTALL);

    private static final String BUILT_IN_KEY_NAME = "default";
    private static final String BUILT_IN_CIPHER = "AES/CBC/PKCS5Padding";

    /** algorithms by prefix; later registrations are tried first when decoding */
    private static final Map<String, List<CryptStringAlgorithm>> algorithms =
        new HashMap<String, List<CryptStringAlgorithm>>();

    private static final CryptStringUtil defaultInstance;

    static {
        CryptStringAlgorithm builtIn = new Crypt1Alg(BUILT_IN_KEY_NAME, BUILT_IN_CIPHER,
                Collections.singletonMap(BUILT_IN_KEY_NAME, builtInKey()));
        builtIn.setSecureRandom(SecureRandomHelper.getSecureRandom());
        registerCryptStringAlgorithm(builtIn);
        defaultInstance = new CryptStringUtil(builtIn);
    }

    private static SecretKey builtInKey() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    CryptStringUtil.class.getName().getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, 0, 16, "AES");
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * @return the instance the static methods use
     */
    public static CryptStringUtil getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Makes values written by the algorithm readable. An algorithm with the prefix of an earlier one
     * is tried before it, and the earlier one still reads what it wrote.
     */
    public static void registerCryptStringAlgorithm(CryptStringAlgorithm alg) {
        if (alg.getSecureRandom() == null) {
            alg.setSecureRandom(SecureRandomHelper.getSecureRandom());
        }
        synchronized (algorithms) {
            List<CryptStringAlgorithm> list = algorithms.get(alg.getAlgPrefix());
            if (list == null) {
                list = new ArrayList<CryptStringAlgorithm>();
                algorithms.put(alg.getAlgPrefix(), list);
            }
            list.add(0, alg);
        }
    }

    /**
     * Encrypts with the default algorithm. A null value stays null.
     */
    public static String encrypt(String value) throws GeneralSecurityException {
        return getDefaultInstance().getEncryptedValue(value);
    }

    /**
     * Decrypts a value written by {@link #encrypt(String)}. A value that is not in encrypted form is
     * returned unchanged, and null stays null.
     */
    public static String decrypt(String value) throws GeneralSecurityException {
        return getDefaultInstance().decryptValue(value);
    }

    /**
     * @return whether the value is in the encrypted form of a registered algorithm
     */
    public static boolean isEncrypted(String value) {
        if (value == null) {
            return false;
        }
        Matcher matcher = ENCRYPTED.matcher(value);
        return matcher.matches() && !getAlgorithms(matcher.group(1)).isEmpty();
    }

    //--------------------------------------------------------------------------------------------

    private volatile CryptStringAlgorithm defaultCryptAlg;

    private CryptStringUtil(CryptStringAlgorithm defaultCryptAlg) {
        this.defaultCryptAlg = defaultCryptAlg;
    }

    /**
     * Sets the algorithm that encrypts from now on. Register it too so that its values can be
     * decrypted.
     */
    public void setDefaultCryptAlg(CryptStringAlgorithm alg) {
        if (alg.getSecureRandom() == null) {
            alg.setSecureRandom(SecureRandomHelper.getSecureRandom());
        }
        this.defaultCryptAlg = alg;
    }

    public boolean isPlainText(String value) {
        return !isEncrypted(value);
    }

    /**
     * @return the value encrypted with the default algorithm, or null for null
     */
    public String getEncryptedValue(String value) throws GeneralSecurityException {
        if (value == null) {
            return null;
        }
        CryptStringAlgorithm alg = defaultCryptAlg;
        return alg.getAlgPrefix() + "{" + alg.encode(value) + "}";
    }

    /**
     * @return the plain text of an encrypted value; other values unchanged
     */
    private String decryptValue(String value) throws GeneralSecurityException {
        if (value == null) {
            return null;
        }
        Matcher matcher = ENCRYPTED.matcher(value);
        if (!matcher.matches()) {
            return value;
        }
        List<CryptStringAlgorithm> candidates = getAlgorithms(matcher.group(1));
        if (candidates.isEmpty()) {
            return value;
        }
        GeneralSecurityException failure = null;
        for (CryptStringAlgorithm alg : candidates) {
            if (!alg.isDecodeSupported()) {
                failure = new GeneralSecurityException("Algorithm " + alg.getAlgPrefix() + " can not decrypt");
                continue;
            }
            try {
                return alg.decode(matcher.group(2));
            }
            catch (GeneralSecurityException e) {
                log.debug("Algorithm " + alg.getAlgPrefix() + " could not decrypt a value: " + e);
                failure = e;
            }
            catch (RuntimeException e) {
                log.debug("Algorithm " + alg.getAlgPrefix() + " could not decrypt a value: " + e);
                failure = new GeneralSecurityException(e.toString(), e);
            }
        }
        throw failure;
    }

    private static List<CryptStringAlgorithm> getAlgorithms(String prefix) {
        synchronized (algorithms) {
            List<CryptStringAlgorithm> list = algorithms.get(prefix);
            return list == null ? Collections.<CryptStringAlgorithm>emptyList() : new ArrayList<CryptStringAlgorithm>(list);
        }
    }
}
