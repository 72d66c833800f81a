/*
 * Persists a user of one authentication realm in sec_user: contact fields, an enabled flag, a
 * ghosted date, the last login time, and free-form properties kept in sec_user_prop. For password
 * logins, setPassword draws a fresh random salt, derives a PBKDF2 key from it and stores both as
 * Base64 in one "salt:hash" string. checkPassword splits that string, derives a key from the
 * candidate with the stored salt and compares the two byte arrays. The same object is the
 * Principal that a login module places in a JAAS subject, and getName gives the login name.
 * Ghosting is one-way: once a date is set, setting it again throws.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A user of one authentication realm. It is the JAAS principal the login modules put in the
 * subject. Passwords of the internal realm are kept only as salted PBKDF2 hashes. A deleted
 * user is ghosted: ghostedDate is set and the row stays.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_user")
public class SecurityUser extends AbstractEntity<String> implements Named, Principal {

    private static final long serialVersionUID = 1L;

    /**
     * Changing the algorithm, iteration count or key size makes every stored hash fail
     * checkPassword. The salt is read back, but these constants are not.
     */
    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int HASH_ITERATIONS = 10000;
    /**
     * 256 bits gives a 32-byte key, which is 44 Base64 characters.
     */
    private static final int HASH_BITS = 256;

    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    /**
     * Holds "salt:hash", not the clear password. A 16-byte salt is 24 Base64 characters and the
     * hash is 44, so the stored value is 24 + 1 + 44 = 69 characters, well within 255.
     */
    @Length(max = 255)
    @Column(name="password")
    private String password;

    @Length(max = 255)
    @Column(name="actual_name")
    private String actualName;

    @Length(max = 255)
    @Column(name="email")
    private String email;

    @Length(max = 255)
    @Column(name="im_id")
    private String imId;

    @Length(max = 255)
    @Column(name="phone")
    private String phone;

    @NotNull
    @Type(type="yes_no")
    @Column(name="enabled")
    private Boolean enabled = Boolean.TRUE;

    // Null while the user is live.
    @Column(name="ghosted_date")
    private Long ghostedDate;

    @Column(name="last_login_date")
    private Long lastLoginDate;

    /**
     * A user belongs to exactly one realm. The login module looks the user up by realm and name
     * together.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_authentication_realm_id")
    private AuthenticationRealm authenticationRealm;

    // Group owns the membership.
    @ManyToMany(mappedBy="users")
    Set<Group> groups = new HashSet<Group>();

    /**
     * Each map entry becomes one row of sec_user_prop keyed by user id and name. A value may be up
     * to 4000 characters.
     */
    @ElementCollection
    @CollectionTable(name="sec_user_prop", joinColumns=@JoinColumn(name="sec_user_id"))
    @MapKeyColumn(name="name")
    @Column(name="value", length = 4000)
    private Map<String, String> properties = new HashMap<String, String>();

    /**
     * Private no-argument constructor for persistence.
     */
    protected SecurityUser() {
    }

    /**
     * @param realm the realm the user logs in through
     * @param name the login name
     */
    public SecurityUser(AuthenticationRealm realm, String name) {
        this.authenticationRealm = realm;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActualName() {
        return actualName;
    }

    public void setActualName(String actualName) {
        this.actualName = actualName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImId() {
        return imId;
    }

    public void setImId(String imId) {
        this.imId = imId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A user counts as ghosted as soon as any date is set, including 0, because only null means
     * live.
     */
    public boolean isGhosted() {
        return ghostedDate != null;
    }

    /**
     * Marks the user deleted. A user cannot be brought back.
     */
    public void setGhostedDate(long ghostedDate) {
        // Compared with null rather than 0, so even a ghosted date of 0 locks the value.
        if (this.ghostedDate != null) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    public void setLastLoginDate(long lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public AuthenticationRealm getAuthenticationRealm() {
        return authenticationRealm;
    }

    /**
     * Returns null when no realm is set, instead of failing.
     */
    public String getAuthenticationRealmId() {
        return authenticationRealm == null ? null : authenticationRealm.getId();
    }

    /**
     * @return a copy of the groups the user belongs to
     */
    public List<Group> getGroups() {
        // A copy is returned, so adding to or removing from the list leaves the membership
        // unchanged.
        return new ArrayList<Group>(groups);
    }

    public String getPropertyValue(String name) {
        return properties.get(name);
    }

    /**
     * Sets a user property; a null value removes it.
     */
    public void setPropertyValue(String name, String value) {
        if (value == null) {
            properties.remove(name);
        }
        else {
            properties.put(name, value);
        }
    }

    /**
     * Stores a salted hash of the password; null clears it, so no password matches.
     */
    public void setPassword(String clearPassword) {
        if (clearPassword == null) {
            this.password = null;
        }
        else {
            // A new random salt on each call means the same password gives a different stored
            // string each time it is set.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            Base64.Encoder encoder = Base64.getEncoder();
            // Base64 output never contains ':', so the first colon always separates the salt from
            // the hash.
            this.password = encoder.encodeToString(salt) + ":"
                    + encoder.encodeToString(hash(clearPassword, salt));
        }
    }

    /**
     * @return true if the password matches the stored hash
     */
    public boolean checkPassword(String clearPassword) {
        // With no stored value, a null candidate or no separator, the result is false rather than
        // an exception. So a cleared password never matches.
        if (password == null || clearPassword == null || password.indexOf(':') < 0) {
            return false;
        }
        Base64.Decoder decoder = Base64.getDecoder();
        // The limit of 2 keeps everything after the first colon as the hash part. Malformed Base64
        // in either part makes the decoder throw IllegalArgumentException.
        String[] parts = password.split(":", 2);
        byte[] expected = decoder.decode(parts[1]);
        // MessageDigest.isEqual takes the same time wherever the bytes first differ. Arrays of
        // different lengths compare as unequal.
        return MessageDigest.isEqual(expected, hash(clearPassword, decoder.decode(parts[0])));
    }

    private static byte[] hash(String clearPassword, byte[] salt) {
        try {
            // Both setPassword and checkPassword derive the key here, so the same salt and
            // password always give the same 32 bytes.
            PBEKeySpec spec = new PBEKeySpec(clearPassword.toCharArray(), salt, HASH_ITERATIONS,
                    HASH_BITS);
            return SecretKeyFactory.getInstance(HASH_ALGORITHM).generateSecret(spec).getEncoded();
        }
        catch (GeneralSecurityException e) {
            // A missing algorithm is wrapped in an unchecked exception, so setPassword and
            // checkPassword need not declare checked exceptions.
            throw new IllegalStateException("Cannot hash password", e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
