/*
 * Named HashMap type keying ComputedPropertyTemplateState entries by String, adding no behavior.
 */
package com.torrotix.ubuild.domain.property;

import java.util.HashMap;

public class ComputedPropertyTemplateStateMap extends HashMap<String, ComputedPropertyTemplateState> {

    private static final long serialVersionUID = 1L;
}
