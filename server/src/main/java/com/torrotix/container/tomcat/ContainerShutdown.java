/*
 * Asks a running server to stop by creating the relative shutdown file that Container polls every
 * second.
 */
package com.torrotix.container.tomcat;

public final class ContainerShutdown {
    public static void main(String[] args) throws Exception {
        if (Container.SHUTDOWN_FILE.createNewFile() == false) {
            System.err.println("Shutdown file is present! Is the server running?");
        }
    }

    private ContainerShutdown() {
    }
}
