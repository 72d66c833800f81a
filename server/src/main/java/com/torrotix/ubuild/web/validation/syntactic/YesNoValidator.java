package com.torrotix.ubuild.web.validation.syntactic;

import com.torrotix.air.i18n.TranslateMessage;

/**
 * Special case of BooleanValidator where the true representation is the
 * translated "Yes" and the false representation is the translated "No".
 */
public class YesNoValidator
extends BooleanValidator {

    public YesNoValidator(boolean caseSensitive, boolean nullPermitted) {
        // The translated words are stored in final fields when the instance is built, so it keeps
        // comparing against those words.
        super(TranslateMessage.translate("Yes"), TranslateMessage.translate("No"), caseSensitive, nullPermitted);
    }
}
