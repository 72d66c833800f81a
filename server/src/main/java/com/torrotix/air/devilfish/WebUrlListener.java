package com.torrotix.air.devilfish;

/**
 * Told the server's web URL when the server announces it.
 */
public interface WebUrlListener {

    void updateServerUrl(String webUrl);
}
