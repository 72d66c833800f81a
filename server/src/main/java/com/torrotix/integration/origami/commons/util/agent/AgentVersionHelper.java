package com.torrotix.integration.origami.commons.util.agent;

public class AgentVersionHelper {
    /**
     * Compares dot-separated parts in order. Equal parts, fewer parts than requested, or a part
     * that is not a plain integer all give true. Example: "1.2" against 1, 2, 3 is true, and
     * "1.1.4" against 1, 1, 5 is false.
     */
    public static boolean versionIsAtLeast( String versionString, Integer ... versionParts ) {
        String[] currentVersionParts = versionString.split("\\.");
        boolean result = true;
        for( int i = 0; (i < versionParts.length) && (currentVersionParts.length >= i+1); i++ ) {
            int thisVersionPart = 0;
            try {
                thisVersionPart = Integer.valueOf(currentVersionParts[i]);
            } catch( NumberFormatException e ) {
                // cannot compare this part with non-numeric part
                // v1.1.1 vs. v1.1.4-SNAPSHOT.x
                result = true;
                break;
            }
            if( thisVersionPart > versionParts[i] ) {
                // this version is newer
                // v1.1.4 vs. v1.1.3
                result = true;
                break;
            }
            if( thisVersionPart < versionParts[i] ) {
                // this version is older
                // v1.1.4 vs. v1.1.5
                // v1.1.4-SNAPSHOT vs. v1.1.5
                // v1.1.4-SNAPSHOT.x vs. v1.1.5
                result = false;
                break;
            }
        }
        return result;
    }
}
