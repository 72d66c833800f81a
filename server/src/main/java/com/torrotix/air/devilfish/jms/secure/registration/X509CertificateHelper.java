package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.commons.util.IO;

import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Formatter;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

/**
 * Controller to simplify commonly used data from the agent
 * x509 certificate.
 */
public class X509CertificateHelper {
  private static final Logger log = Logger.getLogger(X509CertificateHelper.class);
  
  private static final String ucdAgentPrefix = "ucd-agent";
  
  private final X509Certificate certificate;
  
  public X509CertificateHelper(X509Certificate certificate) {
    this.certificate = certificate;
  }
  
  public X509Certificate getCertificate() {
    return certificate;
  }
  
  /**
   * @return the public key from the certificate
   */
  public PublicKey getPublicKey() {
    return certificate.getPublicKey();
  }
  
  /**
   * @return true when the current time is between the not after and not before
   */
  public boolean isValid() {
    long now = System.currentTimeMillis();
    long notAfter = certificate.getNotAfter().getTime();
    long notBefore = certificate.getNotBefore().getTime();
    
    // Both bounds are inclusive, so the certificate counts as valid at the exact notBefore and
    // notAfter instants.
    return now >= notBefore && now <= notAfter;
  }
  
  /**
   * @return the common name in the certificate
   */
  public String getCN() {
    String dn = certificate.getSubjectX500Principal().getName();
    
    try {
      LdapName ldapName = new LdapName(dn);
      // Returns the first CN in getRdns order, which is the reverse of the string form. Returns
      // null if there is no CN or the DN cannot be parsed.
      for (Rdn rdn: ldapName.getRdns()) {
          if (rdn.getType().equalsIgnoreCase("CN")) {
              return rdn.getValue().toString();
          }
      }
    }
    catch (InvalidNameException e) {
      if (log.isDebugEnabled()) {
        log.debug("Error reading DN: " + dn, e);
      }
    }
    
    return null;
  }
  
  /**
   * @return the md5 fingerprint
   * @throws CertificateEncodingException
   */
  public String getMD5Fingerprint() throws CertificateEncodingException {
    return formatBytes(IO.md5Digester().digest(certificate.getEncoded()));
  }
  
  /**
   * @return the sha1 fingerprint
   * @throws CertificateEncodingException
   */
  public String getSHA1Fingerprint() throws CertificateEncodingException {
    return formatBytes(IO.sha1Digester().digest(certificate.getEncoded()));
  }
  
  /**
   * @return the sha256 fingerprint
   * @throws CertificateEncodingException
   */
  public String getSHA256Fingerprint() throws CertificateEncodingException {
    return formatBytes(IO.sha256Digester().digest(certificate.getEncoded()));
  }
  
  public String getAgentEndpointID() {
    return getEndpointID(ucdAgentPrefix);
  }

  public String getEndpointID(String prefix) {
    String ePrefix = prefix + "-";

    String cn = getCN();

    // With prefix "ucd-agent", CN "ucd-agent-42" gives "42". A bare "ucd-agent-", another prefix
    // or no CN gives null. The match is case-sensitive.
    if (cn != null && cn.startsWith(ePrefix)) {
      String id = cn.substring(ePrefix.length());

      if (!id.isEmpty()) {
        return id;
      }
    }
    
    return null;
  }

  /**
   * @return the bytes seperated by ':' and formatted as two upper-case hex-digits
   */
  private String formatBytes(byte[] bytes) {
    Formatter fmt = new Formatter();
    try {
      // Masking to 0..255 keeps each byte at exactly two digits, so {0x0A, 0xFF} becomes "0A:FF".
      // Index 0 is read unguarded, which relies on digests never being empty.
      fmt.format("%02X", bytes[0] & 0xff);
      for (int i = 1; i < bytes.length; i++) {
        fmt.format(":%02X", bytes[i] & 0xff);
      }
      return fmt.toString();
    }
    finally {
      fmt.close();
    }
  }
}
