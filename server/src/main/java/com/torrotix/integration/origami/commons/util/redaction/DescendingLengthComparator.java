/*
 * Orders strings longest first, treating null as empty, so the redactors replace a longer secure
 * value before any shorter value inside it.
 */
package com.torrotix.integration.origami.commons.util.redaction;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Comparator;

@BridgeMethodsAdded
class DescendingLengthComparator implements Comparator<String>
{
    private String defaultStr(String s) {
        return s == null ? "" : s;
    }

    @Override
    public int compare(String str1, String str2) {
        str1 = defaultStr(str1);
        str2 = defaultStr(str2);
        return str2.length() - str1.length();
    }
}
