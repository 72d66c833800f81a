package com.torrotix.integration.origami.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

@BridgeMethodsAdded
public enum ClientAuthMode
    implements SSLSocketConfig {
    /**
     * Indicates the server socket will require client authentication
     */
    REQUIRED {
        public void configure(SSLServerSocket socket) {
            socket.setNeedClientAuth(true);
        }
    },

    /**
     * Indicates the server socket will request client authentication but does not require it.
     */
    REQUESTED {
        public void configure(SSLServerSocket socket) {
            socket.setWantClientAuth(true);
        }
    },

    /**
     * Indicates the server socket will not request or require client authentication
     */
    NOT_DESIRED {
        public void configure(SSLServerSocket socket) {
            socket.setNeedClientAuth(false);
            socket.setWantClientAuth(false);
        }
    };
    
    public abstract void configure(SSLServerSocket socket);
    public void configure(SSLSocket socket) {
    }
}
