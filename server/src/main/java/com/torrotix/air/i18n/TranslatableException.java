package com.torrotix.air.i18n;

/**
 * An unchecked exception whose message is a translation key (with arguments), translated
 * for the current locale when the message is read.
 */
public class TranslatableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final Object[] arguments;

    public TranslatableException(String messageKey, Object... arguments) {
        super(messageKey);
        this.arguments = arguments;
    }

    public TranslatableException(String messageKey, Throwable cause, Object... arguments) {
        super(messageKey, cause);
        this.arguments = arguments;
    }

    @Override
    public String getMessage() {
        String key = super.getMessage();
        return key == null ? null : TranslateUtil.getInstance().getValue(key, arguments);
    }
}
