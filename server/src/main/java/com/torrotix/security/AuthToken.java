package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.SecureRandom;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

/**
 * A secret string that stands in for a user's password, e.g. for scripts and agents. It expires
 * at a time in milliseconds; a value of zero or less never expires.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_auth_token", uniqueConstraints =
        @UniqueConstraint(columnNames = {"token"}))
public class AuthToken extends AbstractEntity<String> {

    private static final long serialVersionUID = 1L;

    private static final SecureRandom random = new SecureRandom();

    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @NotNull
    @Length(max = 64)
    @Column(name="token")
    private String token;

    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_user_id")
    private SecurityUser user;

    @NotNull
    @Column(name="expiration")
    private long expiration;

    @Length(max = 1024)
    @Column(name="description")
    private String description;

    @Length(max = 255)
    @Column(name="system_user_name")
    private String systemUser;

    @Length(max = 255)
    @Column(name="host")
    private String host;

    /**
     * No-argument constructor for persistence.
     */
    protected AuthToken() {
    }

    /**
     * Creates a token with a new random secret of 32 hex digits.
     * @param user the user the token logs in as
     * @param expiration when it expires, in milliseconds; zero or less for never
     * @param description what the token is for, may be null
     * @param systemUser the application's name for the user, may be null
     * @param host the host the token was made for, may be null
     */
    public AuthToken(SecurityUser user, long expiration, String description, String systemUser,
            String host) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        for (byte b : bytes) {
            value.append(String.format("%02x", b));
        }
        this.token = value.toString();
        this.user = user;
        this.expiration = expiration;
        this.description = description;
        this.systemUser = systemUser;
        this.host = host;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public SecurityUser getUser() {
        return user;
    }

    public long getExpiration() {
        return expiration;
    }

    public String getSystemUser() {
        return systemUser;
    }

    public boolean isExpired() {
        return expiration > 0 && expiration < System.currentTimeMillis();
    }
}
