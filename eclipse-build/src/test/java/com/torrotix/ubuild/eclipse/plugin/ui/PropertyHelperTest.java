/*
 * Checks that parsing a property JSON whose display type is "Date" gives a TextProperty that is
 * not marked secure.
 */
package com.torrotix.ubuild.eclipse.plugin.ui;

import static org.junit.Assert.assertFalse;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

public class PropertyHelperTest {
    @Test
    public void showsAnUnknownDisplayTypeAsPlainText() throws Exception {
        Property property = PropertyHelper.getInstance().parsePropertyJson(new JSONObject(
            "{\"name\":\"when\",\"description\":\"\",\"label\":\"When\",\"display-type\":\"Date\","
            + "\"required\":\"false\",\"default-value\":\"today\"}"));

        // The cast is part of the check, since any other Property subtype fails the test with a
        // ClassCastException.
        assertFalse(((TextProperty) property).isSecure());
    }
}
