/*
 * Holds the pin directory and host-verification setting shared by all connections and builds one
 * PublicKeyPinHandler per target host from them. A null target host name fails in the handler's
 * constructor with a NullPointerException.
 */
package com.torrotix.air.agent.comm;

public class PublicKeyPinHandlerFactory {

    private final PublicKeyPinDirectory pinDirectory;
    private final boolean verifyHostName;

    public PublicKeyPinHandlerFactory(final PublicKeyPinDirectory pinDirectory, final boolean verifyHostName) {
        if (pinDirectory == null) {
            throw new NullPointerException("pinDirectory");
        }

        this.pinDirectory = pinDirectory;
        this.verifyHostName = verifyHostName;
    }

    public PublicKeyPinHandler create(final String targetHostName) {
        return new PublicKeyPinHandler(pinDirectory, targetHostName, this.verifyHostName);
    }

}
