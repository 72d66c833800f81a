/*
 * Wraps a validated affinity token string of lowercase letters and digits in hyphen-separated
 * groups. It is built either from a string checked against the pattern or from a UUID's lowercase
 * text.
 */
package com.torrotix.air.agent.comm.api;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public final class AffinityToken {
    /**
     * Example: "ab-12" matches, while "Ab", "-a" and "a--b" fail.
     */
    private static final Pattern tokenPattern = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");

    
    private final String token;
    
    public AffinityToken(String token) {
        // getClass throws NullPointerException on a null token before the pattern is tried.
        token.getClass();
        if (!tokenPattern.matcher(token).matches()) {
            throw new IllegalArgumentException(
                    String.format(
                            "invalid affinity token string: token={%s}",
                            token));
        }
        this.token = token;
    }
    
    public AffinityToken(UUID uuid) {
        // A UUID's text is hex groups joined by hyphens, so once lowercased it fits the pattern
        // without a check.
        this.token = uuid.toString().toLowerCase(Locale.US);
    }
    
    public String getToken() {
        return this.token;
    }
    
    @Override
    public String toString() {
        return this.getToken();
    }
}
