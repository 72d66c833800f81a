/*
 * Converts source viewer types to and from their stored names for the XML item marshalling
 * framework.
 */
package com.torrotix.ubuild.domain.repository;

import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.UnableToConvertException;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

/**
 * Strategy to handle the conversion of a SourceViewerTypeEnum to and from a String.
 */
public class SourceViewerItemMarshallingStrategy
implements ItemMarshallingStrategy<SourceViewerTypeEnum> {

    /**
     * Convert a String to a SourceViewerTypeEnum
     */
    public SourceViewerTypeEnum convertToObject(Class<SourceViewerTypeEnum> convertTo,
                                        String value) throws MarshallingException,
                                                             UnableToConvertException,
                                                             ClassNotFoundException {
        // The class argument is required, but the lookup goes by name alone.
        if (convertTo == null) {
            throw new IllegalArgumentException("The parameter convertTo must be non-null.");
        }

        // A null or unknown name yields null rather than an exception.
        if (value == null || SourceViewerTypeEnum.getEnum(value) == null) {
            return null;
        }

        return SourceViewerTypeEnum.getEnum(value);
    }

    /**
     * Convert our SourceViewerTypeEnum to a String
     */
    public String convertToString(SourceViewerTypeEnum value) {
        if (value != null) {
            // Writes the name, not the label, which matches what getEnum looks up on the way back.
            return value.getName();
        }

        return null;
    }
}
