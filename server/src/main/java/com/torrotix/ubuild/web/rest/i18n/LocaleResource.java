package com.torrotix.ubuild.web.rest.i18n;

import com.torrotix.air.i18n.TranslationJsonGenerator;

import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

/**
 * Maps a locale code from the request path to the translation JSON for that locale.
 */
@Path("/conf/locale")
public class LocaleResource {
    
    /**
     * Get the translation json matching the specified locale code
     * @param languageCode is the <language code>_<country code> of the specified locale
     * @return translation json for the specified locale code
     */
    @Path("/{language}.json")
    @GET
    @Produces("application/json")
    public Response getLocaleBundle(@PathParam("language") String languageCode) throws Exception {
        
        Locale locale = null;
        // locale code is the language, optionally followed by "_" and the country
        if (languageCode.contains("_") && !StringUtils.equals("dev_test", languageCode)) {
            String country = "";
            String[] localeSections = StringUtils.split(languageCode, "_");
            if (localeSections.length < 2) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            languageCode = localeSections[0];
            country = localeSections[1];
            locale = new Locale(languageCode, country.toUpperCase()); // country codes are in uppercase by convention
        }
        else if(!StringUtils.equals("dev_test", languageCode)) { // country code not found so create a locale with the language
            locale = new Locale(languageCode);
        }
        else { // "dev_test" is combined with the country of the default locale
            // "dev_test" is never split. The whole code is kept as the language, so with a default
            // country of "US" this gives dev_test_US.
            locale = new Locale(languageCode, Locale.getDefault().getCountry());
        }
        
        JSONObject json = TranslationJsonGenerator.getInstance().generateJsonForLocale(locale);
        
        return Response.ok().entity(json).build();
    }
}
