/*
 * Converts RepositoryUsers to and from an XML element and wraps the XML text in password-based
 * encryption for storage. marshal and unmarshal map committers (with aliases and license type),
 * two optional MM/dd/yyyy dates and a set of source config ids. getString and getStream encrypt
 * the superclass's text output and Base64 it. loadFrom and readStream read that text back, decrypt
 * it, parse it and hand the root element to unmarshal. The encrypted form carries its own random
 * salt and password ahead of the ciphertext, so encryptValue and decryptValue must agree on that
 * byte layout.
 */
package com.torrotix.ubuild.domain.repositoryusers;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.services.license.rcl.UCBLicenseType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RepositoryUsersXMLMarshaller
    extends AbstractXMLMarshaller<RepositoryUsers> {

    /**
    * svUID
    */
    private static final long serialVersionUID = 1L;
    /**
     * Used only in decryptValue, to log checked cipher failures before they are turned into
     * UserDataInconsistentException.
     */
    private static final Logger log = Logger.getLogger(RepositoryUsersXMLMarshaller.class);

    /** Element names */
    private static final String REPOSITORY_USERS = "repository-users";
    private static final String COMMITTER = "committer";
    private static final String NAME = "name";
    private static final String LAST_COMMIT = "last-commit";
    private static final String ALIASES = "aliases";
    private static final String ALIAS = "alias";
    private static final String REPO_ID = "repo-id";
    private static final String USER_EXCEEDED_DATE = "users-exceeeded-date";
    private static final String LICENSE_TYPE = "license-type";
    private static final String SERVER_INSTALL_DATE ="server-install-date";
    private static final String SOURCE_CONFIG_ID_SET = "source-config-set";
    private static final String SOURCE_CONFIG_ID = "source-config";
    
    
    private static final int ITERATION_COUNT = 1000; //Iteration count for the PKCS#5 key derivation function
    private static final int SALT_LENGTH = 8; //Eight bytes is what is required by the PBEWithMD5AndDES
    /**
     * Length of the random password; together with SALT_LENGTH it gives the 1032-byte prefix that
     * decryptValue expects ahead of the ciphertext.
     */
    private static final int PD_LENGTH = 1024;
    private static final String ALG = "PBEWithMD5AndDES";
    /**
     * Pattern for both optional dates; it keeps no time of day, so a date read back lands at
     * midnight in the default time zone.
     */
    private static final String df = "MM/dd/yyyy";
    

    @Override
    public Element marshal(RepositoryUsers repoUsers, Document doc) {
        Element result = doc.createElement(REPOSITORY_USERS);

        // Each committer becomes one element holding its name, its last commit time, an aliases
        // list and its license type, and unmarshal reads the same children back.
        for (RepositoryCommitter committer : repoUsers.getCommitterArray()) {
            Element committerElement = doc.createElement(COMMITTER);

            super.appendChildTextElement(committerElement, NAME, committer.getName());

            // Stored as epoch milliseconds, which unmarshal parses with Long.parseLong and turns
            // back into a Date.
            long lastCommitDate = committer.getLastCommitDate().getTime();
            super.appendChildTextElement(committerElement, LAST_COMMIT, String.valueOf(lastCommitDate));

            // The aliases element is written even when a committer has no aliases.
            Element aliasesElement = doc.createElement(ALIASES);
            for (RepositoryCommitterAlias alias : committer.getAliasArray()) {
                Element aliasElement = doc.createElement(ALIAS);

                super.appendChildTextElement(aliasElement, NAME, alias.getName());
                // Only the repository id is stored; unmarshal rebuilds a Repository Handle from
                // it.
                super.appendChildTextElement(aliasElement, REPO_ID, String.valueOf(alias.getRepositoryId()));

                aliasesElement.appendChild(aliasElement);
            }

            committerElement.appendChild(aliasesElement);
            // Written as the constant's name so that valueOf in unmarshal can map it back.
            super.appendChildTextElement(committerElement, LICENSE_TYPE, committer.getLicenseType().name());

            result.appendChild(committerElement);
        }
        // Both dates are optional and are written only when set; when the element is missing,
        // unmarshal leaves the field as the constructor left it.
        if(repoUsers.getUserLimitExceeded() != null) { 
            Element exceededElement = doc.createElement(USER_EXCEEDED_DATE);     
            exceededElement.appendChild(doc.createTextNode(new SimpleDateFormat(df).format(repoUsers.getUserLimitExceeded())));
            result.appendChild(exceededElement);
        }
        if(repoUsers.getServerInstallDate()!=null){
        	Element installDateElement=doc.createElement(SERVER_INSTALL_DATE);
        	installDateElement.appendChild(doc.createTextNode(new SimpleDateFormat(df).format(repoUsers.getServerInstallDate())));
        	result.appendChild(installDateElement);
        }
        
        // The set element is always added, even when empty; null ids are skipped.
        Element sourceConfigSetElement = doc.createElement(SOURCE_CONFIG_ID_SET);
 	   	for(Long sourceconfigId :  repoUsers.getSourceConfigIdArray()) {
 		  if(sourceconfigId != null) {
 			  super.appendChildTextElement(sourceConfigSetElement, SOURCE_CONFIG_ID, sourceconfigId.toString());
 		  }
	   	}
	   	
	   	result.appendChild(sourceConfigSetElement);
        
        
        return result;
    }

    @Override
    public RepositoryUsers unmarshal(Element element) throws MarshallingException {
        RepositoryUsers result = null;

        if (element != null) {
            result = new RepositoryUsers(false);
            
            for (Element committerElement : DOMUtils.getChildElementArray(element, COMMITTER)) {
                String name = DOMUtils.getFirstChildText(committerElement, NAME);
                String lastCommit = DOMUtils.getFirstChildText(committerElement, LAST_COMMIT);

                // lastCommit holds epoch milliseconds as marshal writes them; a non-numeric value
                // makes Long.parseLong throw NumberFormatException, which this method does not
                // catch.
                RepositoryCommitter committer = new RepositoryCommitter(name, new Date(Long.parseLong(lastCommit)));
                result.committerSet.add(committer);

                Element aliasesElement = DOMUtils.getFirstChild(committerElement, ALIASES);
                if (aliasesElement != null) {
                    for (Element aliasElement : DOMUtils.getChildElementArray(aliasesElement, ALIAS)) {
                        String aliasName = DOMUtils.getFirstChildText(aliasElement, NAME);
                       

                        String repoId = DOMUtils.getFirstChildText(aliasElement, REPO_ID);
                        Handle repoHandle = new Handle(Repository.class, Long.valueOf(repoId));

                        committer.addAlias(new RepositoryCommitterAlias(aliasName, repoHandle));
                    }
                }

                String licenseTypeString = DOMUtils.getFirstChildText(committerElement, LICENSE_TYPE);
                // A blank or missing license type leaves the committer's license type as its
                // constructor set it.
                if (!StringUtils.isBlank(licenseTypeString)) {
                    UCBLicenseType licenseType = UCBLicenseType.valueOf(licenseTypeString);
                    committer.setLicenseType(licenseType);
                }
            }
                      
            String exceededDate = DOMUtils.getFirstChildText(element, USER_EXCEEDED_DATE);
        
            // A date that doesn't match MM/dd/yyyy fails the whole unmarshal with
            // MarshallingException, unlike a bad source config id.
            if(exceededDate != null) {
            	try {
            		result.userLimitExceeded = new SimpleDateFormat(df).parse(exceededDate);
			 	} catch (ParseException e) {
					throw new MarshallingException(e);
			 	}
            }
            
            
            String serverInstallDate=DOMUtils.getFirstChildText(element, SERVER_INSTALL_DATE);
            if(serverInstallDate != null) {
            	try {
            		result.serverInstallDate = new SimpleDateFormat(df).parse(serverInstallDate);
            	} catch (ParseException e) {
            		throw new MarshallingException(e);
            	}
            }
            
            
          
            Element sourceConfigSetElement = DOMUtils.getFirstChild(element, SOURCE_CONFIG_ID_SET);
            if(sourceConfigSetElement != null) {
            Element[] sourceConfigIdElementArray = DOMUtils.getChildElementArray(sourceConfigSetElement, SOURCE_CONFIG_ID);
            for (int i = 0; sourceConfigIdElementArray != null && i < sourceConfigIdElementArray.length; i++) {
                String idStr = DOMUtils.getChildText(sourceConfigIdElementArray[i]);
                if (idStr != null) {
                    try {
                    	// Non-numeric ids are dropped one by one, so a bad entry doesn't fail the
                    	// load.
                    	result.sourceConfigIdSet.add(Long.valueOf(idStr));
                    }
                    catch (NumberFormatException nfe) {
                        // continue
                    }
                }
            }
        }
        }
        



        return result;
    }
    @Override
    	public InputStream getStream(RepositoryUsers repositoryUsers) throws MarshallingException {
    		// getString returns Base64 text, so its UTF-8 bytes are plain ASCII; a null string
    		// gives a null stream.
    		String value = getString(repositoryUsers);
    		try {
    			return value == null ? null : new ByteArrayInputStream(
    					value.getBytes("UTF8"));
    		} catch (UnsupportedEncodingException e) {
    			throw new MarshallingException(e.getMessage(),e);
    		}
    	}

    	@Override
    	public String getString(RepositoryUsers repositoryUsers) throws MarshallingException {
    		String result = null;
    		// encryptValue turns the superclass's plain text into Base64 ciphertext, and any
    		// failure on the way becomes a MarshallingException; null text stays null.
    		String documentString = super.getString(repositoryUsers);
    		try {
    			result = encryptValue(documentString);
    			return result;
    		} catch (Exception e) {
    			throw new MarshallingException(e.getMessage(),e);
    		}
    	}

        @Override
        public RepositoryUsers loadFrom(Reader inReader) throws MarshallingException {
            RepositoryUsers result = null;

            if (inReader != null) {
                try {
                    // Reverses getString: reads the whole text, decrypts it, parses it and
                    // unmarshals the root element. Every failure, including
                    // UserDataInconsistentException, is wrapped in MarshallingException.
                    String encryptedValue = IO.readText(inReader);
                    String decryptedValue = decryptValue(encryptedValue);
                    Document doc = DOMUtils.loadDocument(decryptedValue);

                    Element rootElement = doc.getDocumentElement();
                    result = unmarshal(rootElement);
                } catch (Exception e) {
                    throw new MarshallingException(e);
                }
            }
            return result;
        }

    	@Override
    	public RepositoryUsers readStream(InputStream inStream)
    			throws MarshallingException {
    		RepositoryUsers result = null;

    		// Same path as loadFrom but reading from a stream; a null stream yields null rather
    		// than an error.
    		if (inStream != null) {
    			try {
    				String encryptedValue = IO.readText(inStream);
    				String decryptedValue = decryptValue(encryptedValue);
    				Document doc = DOMUtils.loadDocument(decryptedValue);

    				Element rootElement = doc.getDocumentElement();
    				result = unmarshal(rootElement);
    			} catch (Exception e) {
    				throw new MarshallingException(e);
    			}
    		}
    		

    		return result;
    	}

        /**
         * Reverses encryptValue: Base64-decodes, splits off the 1032-byte prefix of interleaved
         * salt and password, derives the PBE key and decrypts the rest as UTF-8 text.
         */
        private String decryptValue(String value) throws UserDataInconsistentException, IOException, NoSuchAlgorithmException, NoSuchPaddingException {
            
        	if (value == null)
        		throw new UserDataInconsistentException();

            byte[] data = Base64.decodeBase64(value);
            // Anything shorter than SALT_LENGTH + PD_LENGTH = 1032 bytes cannot hold the prefix,
            // so it is rejected before any copying.
            if (data.length < SALT_LENGTH + PD_LENGTH) {
    			throw new UserDataInconsistentException();
            }

    		byte[] passByte = new byte[PD_LENGTH];
    		byte[] salt = new byte[SALT_LENGTH];
            // salt and the first password bytes are interleaved; the rest of the password follows
            System.arraycopy(data, 16, passByte, 8, 1016);
            // Even positions 0 to 14 carry the salt and odd positions 1 to 15 carry password bytes
            // 0 to 7, e.g. data[3] becomes passByte[1]; the arraycopy fills passByte[8..1023] from
            // data[16..1031].
            for (int i=0; i<SALT_LENGTH; i++) {
    			salt[i] = data[i*2];
    			passByte[i] = data[(i*2)+1];
    		}

    		// US-ASCII matches encryptValue, whose password bytes all lie in the ASCII range.
    		char[] password = new String(passByte, "US-ASCII").toCharArray();
			PBEKeySpec keyspec = new PBEKeySpec(password, salt, ITERATION_COUNT);
			SecretKeyFactory skf = SecretKeyFactory.getInstance(ALG);
			SecretKey key = null;
			try {
				key = skf.generateSecret(keyspec);
			} catch (Exception e) {
				throw new UserDataInconsistentException();
			}
			PBEParameterSpec paramspec = new PBEParameterSpec(salt, ITERATION_COUNT);
			
			Cipher cipher = Cipher.getInstance(ALG);
			byte[] output = null;

			try {
				cipher.init(Cipher.DECRYPT_MODE, key, paramspec);
				// The ciphertext starts at offset 1032 and runs to the end of data.
				output = cipher.doFinal(data, SALT_LENGTH+PD_LENGTH, data.length-SALT_LENGTH-PD_LENGTH);
			} catch (java.lang.RuntimeException e) {
				throw e;
			} catch (Exception e) {
				log.error(e.getMessage(),e);
				throw new UserDataInconsistentException();
			}

            // Wipes the password copy held by the key spec once the key has been made.
            keyspec.clearPassword();

        	return output == null ? null : new String(output, "UTF8");
        }

        // use 8-byte salt
        private String encryptValue(String value) throws Exception  {
        	// A fresh random salt and password are drawn on every call, so the same input gives
        	// different output each time; a null value returns null.
        	String encryptedValue = null;

        	if (value != null){

    			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");

                byte[] salt = new byte[SALT_LENGTH];
    			sr.nextBytes(salt);

    			byte[] passByte = new byte[PD_LENGTH]; 																							
    			sr.nextBytes(passByte);
    			// Java bytes are signed and % keeps the sign, so each value maps into 72 to 122,
    			// e.g. -3 becomes 'a' - 3 = 94. All values stay ASCII, which the US-ASCII decode
    			// on both sides relies on.
    			for (int i=0; i<passByte.length; i++) {
					passByte[i] = (byte)((passByte[i]%26)+'a');
    			}

				char[] password = new String(passByte, "US-ASCII").toCharArray();

    			PBEKeySpec keyspec = new PBEKeySpec(password, salt, ITERATION_COUNT);
    			SecretKeyFactory skf = SecretKeyFactory.getInstance(ALG);
    			SecretKey key = skf.generateSecret(keyspec);

    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			try {
    				PBEParameterSpec paramspec = new PBEParameterSpec(salt, ITERATION_COUNT);
    				Cipher cipher = Cipher.getInstance(ALG);
    				cipher.init(Cipher.ENCRYPT_MODE, key, paramspec, sr);

    				// Writes the salt and the first eight password bytes alternately, then the
    				// remaining 1016 password bytes, forming the 1032-byte prefix that
    				// decryptValue splits apart.
    				for (int i=0; i<salt.length; i++) {
    					baos.write(salt[i]);
    					baos.write(passByte[i]);
    				}
    				baos.write(passByte, salt.length, passByte.length-salt.length);
    				// The ciphertext follows the prefix directly, and its length is whatever
    				// doFinal returns.
    				baos.write(cipher.doFinal(value.getBytes("UTF8")));

                    keyspec.clearPassword();

					byte[] bytes = baos.toByteArray();
					// Base64 makes the binary result storable as text.
					encryptedValue = Base64.encodeBase64String(bytes);
    			} finally {
    				baos.close();
    			}
    		}
        	return encryptedValue;
        }

}
