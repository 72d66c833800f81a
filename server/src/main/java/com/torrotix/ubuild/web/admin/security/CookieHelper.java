package com.torrotix.ubuild.web.admin.security;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.cookiekey.CookieKey;
import com.torrotix.ubuild.domain.cookiekey.CookieKeyFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.AuthorizationException;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * This class manages the creation and extraction of uBuild
 * web UI login cookies.  These cookies can be used to restore
 * login information across browser sessions.
 */
public class CookieHelper {
    
    private static final Logger log = 
        Logger.getLogger(CookieHelper.class);
    
    private static CookieHelper instance = null;
    
    public static final String LOGIN_COOKIE_NAME =
        "anthill-login-cookie";
    
    
    /** Singleton interface */
    public static synchronized CookieHelper getInstance() {
        if (instance == null) {
            instance = new CookieHelper();
        }
        
        return instance;
    }
    
    /**
     * Decode a login cookie token string, this must be
     * the base64 encoded representation of the encrypted credentials.
     * 
     * @param token must not be <code>null</code>
     * @param key must not be <code>null</code>
     * @return the decrypted <pre>Principal Name/Password</pre>, or <code>null</code> if the token is not base64
     */
    protected static String decodeCookieToken(String token, Key key) 
    throws GeneralSecurityException, UnsupportedEncodingException {
        
        if (token == null) {
            throw new IllegalArgumentException(TranslateMessage.translate("TokenNullError"));
        }
        if (key == null) {
            throw new IllegalArgumentException(TranslateMessage.translate("KeyNullError"));
        }

        byte[] base64CipherBytes = token.getBytes();
        
        String result;
        
        if (Base64.isArrayByteBase64(base64CipherBytes)) {
    
            // Initialize cipher for decryption
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
    
            // Decode from Base64
            byte[] cipherBytes = Base64.decodeBase64(base64CipherBytes);
            
            // Decrypt
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            result = new String(plainBytes, "UTF-8");
        }
        else {
            result = null;
        }
        
        return result;
    }
    
    /**
     * Create a login cookie token string, this must be
     * the base64 encoded representation of the encrypted credentials.
     * 
     * @param creds must not be <code>null</code>
     * @param key must not be <code>null</code>
     * @return the encrypted encoded <pre>Principal Name/Password</pre>
     */
    protected static String createCookieToken(String creds, Key key) 
    throws GeneralSecurityException, UnsupportedEncodingException {
        
        if (creds == null) {
            throw new IllegalArgumentException(TranslateMessage.translate("CredentialsNullError"));
        }
        if (key == null) {
            throw new IllegalArgumentException(TranslateMessage.translate("KeyNullError"));
        }
        
        // Initialize cipher for encryption
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // Encrypt credentials
        byte[] plainBytes = creds.getBytes("UTF-8");
        byte[] cipherBytes = cipher.doFinal(plainBytes);

        // Encode to Base64
        byte[] base64CipherBytes = Base64.encodeBase64(cipherBytes);
        String result = new String(base64CipherBytes, "UTF-8");

        return result;
    }
    
    
    /** key used to encrypt and decrypt the uBuild login cookie */
    protected final Key key;
    
    
    protected CookieHelper() {
        this.key = getCookieKey();
    }

    
    /**
     * Create a login cookie for a specific <pre>Principal Name/Password</pre>
     * @param request - the request that will receive the cookie
     * @param userName must not be <code>null</code>
     * @param password must not be <code>null</code>
     * @see <code>extractCredentials</code>
     * @return a <code>Cookie</code> that can be added to a response
     */
    public Cookie createCookie(HttpServletRequest request, String userName, String password) 
    throws GeneralSecurityException, UnsupportedEncodingException {
        
        String plainToken = userName + '\0' + password;
        
        // Encryption
        String base64CipherToken = createCookieToken(plainToken, getKey());
        
        // URL encode
        String urlBase64CipherToken = URLEncoder.encode(base64CipherToken, "UTF-8");
        
        Cookie cookie = new Cookie(LOGIN_COOKIE_NAME, urlBase64CipherToken);
        cookie.setSecure(request.isSecure());
        cookie.setPath("/");
        cookie.setMaxAge(Integer.MAX_VALUE);
        
        return cookie;
    }
    
    /**
     * Extract the <pre>Principal Name/Password</pre> of a login cookie.
     * @param cookie must not be <code>null</code>
     * @throws AuthorizationException if the cookie value cannot be validated
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException 
     * @see <code>createCookie</code>
     * @return the user name and password recovered from the cookie
     */
    public String[] extractCredentials(Cookie cookie) 
    throws AuthorizationException, GeneralSecurityException, UnsupportedEncodingException {

        String urlBase64CipherToken = cookie.getValue();
        String base64CipherToken = URLDecoder.decode(urlBase64CipherToken, "UTF-8");
        String plainToken = decodeCookieToken(base64CipherToken, getKey());
        if (plainToken == null) {
            throw new AuthorizationException(TranslateMessage.translate("CookieValidationError"));
        }
        String[] credentials = plainToken.split("\0", 2);
        return credentials;
    }

    /** Get the key used for encryption */
    protected Key getKey() {
        return key;
    }


    /** @return the stored key for encrypting uBuild cookies, created and stored if missing */
    Key getCookieKey() {
        Key result = null;
        CookieKey cookieKey = null;
        UnitOfWork uow = null;
        
        // Restore
        try {
            uow = UnitOfWork.getCurrent();
            cookieKey = CookieKeyFactory.getInstance().restore();
            if (cookieKey == null) {
                cookieKey = new CookieKey(createKey());
                cookieKey.store();
                uow.commit();
            }
            result = cookieKey.getKey();
        }
        catch(PersistenceException e) {
            throw new IllegalStateException(TranslateMessage.translate("CookieRestorationFromDBError"), e);
        }
        
        if (result == null) {
            throw new IllegalStateException(TranslateMessage.translate("CookieKeyCreateRestorationErro"));
        }        
        return result;
    }
    
    /** @return a new AES key */
    Key createKey() {
        Key result = null;
        try {
            result = KeyGenerator.getInstance("AES").generateKey();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(TranslateMessage.translate("ItemIsNotSupported", "AES"));
        }
        return result;
    }
}
