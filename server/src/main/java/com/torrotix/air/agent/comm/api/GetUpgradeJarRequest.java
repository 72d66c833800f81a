/*
 * Request to download an upgrade jar. It names the source URL as a plain string and the local file
 * the download should be written to.
 */
package com.torrotix.air.agent.comm.api;

import java.io.File;

public class GetUpgradeJarRequest
        extends ApiRequest
{
    private String upgradeJarUrl;
    private File upgradeJarDestination;


    public String getUpgradeJarUrl() {
        return this.upgradeJarUrl;
    }


    public void setUpgradeJarUrl(String upgradeJarUrl) {
        this.upgradeJarUrl = upgradeJarUrl;
    }


    public File getUpgradeJarDestination() {
        return this.upgradeJarDestination;
    }


    public void setUpgradeJarDestination(File upgradeJarDestination) {
        this.upgradeJarDestination = upgradeJarDestination;
    }
}
