package com.torrotix.air.i18n;

import java.util.Locale;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Gives the loaded translations of a locale as one JSON object of key to text, for the
 * browser's scripts.
 */
public class TranslationJsonGenerator {

    private static final TranslationJsonGenerator instance = new TranslationJsonGenerator();

    public static TranslationJsonGenerator getInstance() {
        return instance;
    }

    public JSONObject generateJsonForLocale(Locale locale) throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, String> entry : TranslateUtil.getInstance().getValues(locale).entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
