package com.torrotix.ds.plugin.automation;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.DigestFactory;
import com.torrotix.license.License;
import com.torrotix.license.LicenseReaderImplFlatFile;
import com.torrotix.license.LicenseValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class PluginSignatureValidator {
    /** File that contains the signature information */
    static public final String PLUGIN_SIG_FILE = "plugin.sig";
    static public final String DIGEST_ALG = "SHA-256";

    private final ZipFile pluginFile;
    private final String signature;
    
    /**
     * The signature is null when plugin.sig is absent; validateSignature then throws
     * IllegalStateException.
     */
    public PluginSignatureValidator(ZipFile pluginFile) throws IOException {
        this.pluginFile = pluginFile;
        
        InputStream sigStream = getInputStream(PLUGIN_SIG_FILE);
        if (sigStream == null) {
            signature = null;
        }
        else {
            signature = IO.readText(IO.reader(sigStream));
        }
    }

    public ZipFile getPluginFile() {
        return pluginFile;
    }

    public boolean isSigned() {
        return signature != null;
    }

    public final void validateSignature() throws LicenseValidationException, GeneralSecurityException,
            IOException {
        ZipFile zipFile = getPluginFile();
        if (!isSigned()) {
            throw new IllegalStateException("Plugin is not signed");
        }

        // This fails unless the signature text verifies as a DSA-signed license against the
        // bundled key.
        License license = parse(signature);

        // The license property names are the paths of the signed files
        List<String> signedFiles = Arrays.asList(license.getPropertyNameArray());

        // Get the list of files in the zip file
        List<? extends ZipEntry> zipEntryList = Collections.list(zipFile.entries());

        /*
         * Make sure each file in the license actually exists in the plugin
         */
        for (String file : license.getPropertyNameArray()) {
            // Each file named in the signature must exist in the zip.
            if(zipFile.getEntry(file) == null) {
                throw new RuntimeException("File " + file + " is referenced by " + PLUGIN_SIG_FILE + " but not present in plugin");
            }
        }

        // Check that all files zipped in the plugin are signed
        if (zipEntryList.size() != (signedFiles.size() + 1)) {
            // Tell us which files didn't get signed
            Set<String> zippedFiles = new HashSet<String>();
            for (ZipEntry entry : zipEntryList) {
                zippedFiles.add(entry.getName());
            }
            zippedFiles.remove(PLUGIN_SIG_FILE);
            zippedFiles.removeAll(signedFiles);
            throw new RuntimeException("File(s) " + Arrays.toString(zippedFiles.toArray())
                    + " in plugin file is not signed by " + PLUGIN_SIG_FILE);
        }

        // Validate all files but the signature file
        for (ZipEntry entry : zipEntryList) {
            String entryName = entry.getName();
            if (PLUGIN_SIG_FILE.equals(entryName)) {
                continue;
            }

            String[] values = license.getPropertyValueArray(entryName);
            // A file with no value in the signature is unsigned; more than one value is rejected
            // as a repeated entry.
            if(values.length == 0) {
                throw new RuntimeException("File " + entryName + " in plugin is not signed by " + PLUGIN_SIG_FILE);
            }

            if (values.length > 1) {
                throw new RuntimeException("" + PLUGIN_SIG_FILE + " has repeated entries for " + entryName);
            }
            String expectedDigest = values[0];

            // The entry comes from the zip's own list, so the stream is never null here.
            String actualDigest64 = getDigestFactory().getBase64Digest(getInputStream(entryName), DIGEST_ALG);

            // Get the value of actual digest in hex format
            String actualDigestHex = convert64ToHex(actualDigest64);

            // The listed digest is accepted in either its Base64 or its hex form of the SHA-256
            // digest.
            if(!expectedDigest.equals(actualDigest64) && !expectedDigest.equals(actualDigestHex)) {
                throw new RuntimeException("Signature of file " + entryName
                        + " was Hex (" + actualDigestHex + ") and Base64 (" + actualDigest64
                        + ") but " + PLUGIN_SIG_FILE + " lists it as " + expectedDigest);
            }
        }

        // Everything checks out!
    }

    // The expected digest may be either Base64 or hex, so both forms are compared
    String convert64ToHex(String base64) {
        // Get the actual bytes for the file
        byte[] actualBytes = Base64.decodeBase64(base64.getBytes(IO.ascii()));

        // Get the value of actual digest in hex format
        String actualDigestHex = new String(Hex.encodeHex(actualBytes));

        return actualDigestHex;
    }

    /**
     * Returns null when the entry is missing, rather than throwing.
     */
    InputStream getInputStream(String entryName) throws IOException {
        ZipEntry entry = getPluginFile().getEntry(entryName);
        if (entry == null) {
            return null;
        }
        return getPluginFile().getInputStream(entry);
    }

    private License parse(String licenseStr)
            throws LicenseValidationException, GeneralSecurityException, IOException {
        InputStream fin = getResource().openStream();
        PublicKey key;
        try {
            // Create a PublicKey from the bundled key resource
            byte[] keyBytes = IO.read(fin);
            X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(keyBytes);
            key = KeyFactory.getInstance("DSA").generatePublic(publicSpec);
        }
        finally {
            IO.close(fin);
        }

        // Read license from string parameter based on the key we created above
        LicenseReaderImplFlatFile licenseReader = new LicenseReaderImplFlatFile(key, "SHA1withDSA");
        return licenseReader.readLicense(new LineNumberReader(new StringReader(licenseStr)));
    }

    private URL getResource() {
        return getClass().getClassLoader().getResource("torrotix.key");
    }

    private DigestFactory getDigestFactory() {
        return FactoryLookup.getDigestFactory();
    }
}
