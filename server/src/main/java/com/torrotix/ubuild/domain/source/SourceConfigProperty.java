/*
 * Property subtype for source config settings; its constructor forwards name, description, value
 * and secure flag unchanged to Property, and SourceConfigDaoSql and the XML importer create
 * instances.
 */
package com.torrotix.ubuild.domain.source;

import com.torrotix.ubuild.domain.property.Property;

public class SourceConfigProperty
    extends Property {
    private static final long serialVersionUID = 1L;
    
    
    //**************************************************************************
    // Constructors
    //**************************************************************************
    public SourceConfigProperty(String name, String description, String value, boolean secure) {
        super(name, description, value, secure);
    }
}
