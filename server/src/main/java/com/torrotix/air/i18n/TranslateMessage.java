package com.torrotix.air.i18n;

/**
 * Translates a message key for the current locale.
 */
public class TranslateMessage {

    private TranslateMessage() {
    }

    /**
     * @return the translation of the key, formatted with the arguments
     * @see TranslateUtil#getValue(String, Object...)
     */
    public static String translate(String key, Object... args) {
        return TranslateUtil.getInstance().getValue(key, args);
    }
}
