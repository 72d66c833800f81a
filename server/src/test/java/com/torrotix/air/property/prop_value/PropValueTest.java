/*
 * Gives a sheet a definition whose port property must match the pattern [0-9]+, sets the value
 * eighty, and checks that the sheet refuses it with a TranslatableException.
 */
package com.torrotix.air.property.prop_value;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import org.junit.Test;

/**
 * Values set on a sheet with a definition, as the property forms set them.
 */
public class PropValueTest {
    @Test
    public void aNewValueThatBreaksItsPatternIsRefused() {
        PropSheetDef def = new PropSheetDef("server");
        def.createPropDef(PropDef.PropDefType.TEXT, "port").setPattern("[0-9]+");
        PropSheet sheet = new PropSheet();
        sheet.setPropSheetDef(def);

        try {
            sheet.setPropValue("port", "eighty");
            fail("a value that does not match the pattern was accepted");
        }
        catch (TranslatableException expected) {
            // refused
        }
        // The refused value is not stored, so port stays unset.
        assertNull(sheet.getPropValue("port"));
    }
}
