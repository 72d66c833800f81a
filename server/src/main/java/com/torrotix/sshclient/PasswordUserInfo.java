/*
 * Answers JSch's authentication callbacks without user interaction: it supplies a fixed password,
 * accepts password prompts, declines passphrase and yes/no prompts, and logs each prompt or
 * message at the configured level when a logger is given.
 */
package com.torrotix.sshclient;

import com.jcraft.jsch.Logger;
import com.jcraft.jsch.UserInfo;

/**
 * A UserInfo implementation that supports password authentication.
 */
public class PasswordUserInfo implements UserInfo {

    private final String password;
    private final Logger logger;
    private final int logLevel;

    public PasswordUserInfo(String password, Logger logger, int logLevel) {
        this.password = password;
        this.logger = logger;
        this.logLevel = logLevel;
    }

    public String getPassphrase() {
        // Returns null because no key passphrase is held.
        return null;
    }

    public String getPassword() {
        return password;
    }

    public boolean promptPassphrase(String message) {
        if ((logger != null) && logger.isEnabled(logLevel)) {
            logger.log(logLevel, message);
        }
        return false;
    }

    public boolean promptPassword(String message) {
        if ((logger != null) && logger.isEnabled(logLevel)) {
            logger.log(logLevel, message);
        }
        return true;
    }

    /**
     * Every yes/no question JSch asks is answered no.
     */
    public boolean promptYesNo(String message) {
        if ((logger != null) && logger.isEnabled(logLevel)) {
            logger.log(logLevel, message);
        }
        return false;
    }

    public void showMessage(String message) {
        if ((logger != null) && logger.isEnabled(logLevel)) {
            logger.log(logLevel, message);
        }
    }
}
