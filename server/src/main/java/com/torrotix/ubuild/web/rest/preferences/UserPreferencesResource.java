/*
 * Serves the list of supported locales as a JSON array, where each entry pairs a display name with
 * the locale value, for a client to offer as choices.
 */
package com.torrotix.ubuild.web.rest.preferences;

import com.torrotix.ubuild.main.server.ServerConstants;

import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * RESTful services for working with preferences.
 */
@Path("preferences")
public class UserPreferencesResource {

    @GET
    @Path("availableLocales")
    public JSONArray getAvailableLocales() throws Exception {
        JSONArray result = new JSONArray();
        
        // Output order follows the order of ServerConstants.SUPPORTED_LOCALES; each locale yields
        // exactly one object.
        for (Locale locale : ServerConstants.SUPPORTED_LOCALES) {
            JSONObject localeJson = new JSONObject();

            // The two Chinese locales take their display names from fixed UTF-8 byte sequences
            // instead of the JDK's display name.
            if (locale == Locale.SIMPLIFIED_CHINESE) {
                byte[] simplifiedChineseByteArray = { (byte) -25, (byte) -82, (byte) -128, (byte) -28, (byte) -67, (byte) -109, (byte) -28, (byte) -72, (byte) -83, (byte) -26, (byte) -106, (byte) -121 };

                // The String constructor with a charset name can throw
                // UnsupportedEncodingException, which the method's throws clause passes on.
                localeJson.put("displayName", new String(simplifiedChineseByteArray, "UTF-8"));
            }
            else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                byte[] traditionalChineseByteArray = { (byte) -25, (byte) -71, (byte) -127, (byte) -28, (byte) -67, (byte) -109, (byte) -28, (byte) -72, (byte) -83, (byte) -26, (byte) -106, (byte) -121 };

                localeJson.put("displayName", new String(traditionalChineseByteArray, "UTF-8"));
            }
            else {
                // Every other locale is named in its own language, not the server's default
                // locale.
                localeJson.put("displayName", locale.getDisplayName(locale));
            }
            
            localeJson.put("value", locale);
            
            result.put(localeJson);
        }
        
        return result;
    }
}
