package com.torrotix.ubuild.domain.script;

/**
 * This interface indicates that implementing classes have a {@link #getLanguage()} and a {@link #getBody()}.
 */
public interface Script {
    /**
     * @return The script language
     */
    String getLanguage();
    
    /**
     * @return The script body
     */
    String getBody();
}
