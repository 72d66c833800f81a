/*
 * Converts artifact sets to and from XML elements that carry a name and a description under a
 * persistent header at format version 1. Import matches on name rather than id: an existing set
 * with that name is reused as it is, and otherwise a new one is built from the element. In both
 * cases the exported handle is mapped to the resulting object in the import context.
 */
package com.torrotix.ubuild.domain.artifacts;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public class ArtifactSetXMLImporterExporter
extends XMLImporterExporter {
    /**
     * The current version of this importer/exporter
     */
    private static int CURRENT_VERSION = 1;

    public ArtifactSetXMLImporterExporter() {
        // nothing to do
    }

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        ArtifactSet artifactSet = (ArtifactSet)obj;
        context.getDocument();

        Element element =
            createPersistentElement(artifactSet, context, name, CURRENT_VERSION);

        element.appendChild(createTextElement(context,
                "name", artifactSet.getName())); //$NON-NLS-1$
        element.appendChild(createTextElement(context,
                "description", artifactSet.getDescription())); //$NON-NLS-1$

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        Handle oldHandle = new Handle(ArtifactSet.class, id);
        ArtifactSet artifactSet = null;
        
        try {
            String name = DOMUtils.getFirstChildText(element, "name");
            
            // attempt to restore an artifact set by name first
            artifactSet = ArtifactSetFactory.getInstance().restoreForName(name);
            
            // if that fails, create a new artifact set
            if (artifactSet == null) {
                artifactSet = new ArtifactSet(name);
    
                artifactSet.setDescription(
                        DOMUtils.getFirstChildText(element, "description")); //$NON-NLS-1$
            }
    
            context.mapPersistent(oldHandle, artifactSet);
        }
        catch (Exception e) {
            // Lookup failures, including a blank name rejected by the factory, surface as
            // unchecked exceptions.
            throw new RuntimeException(e);
        }

        return artifactSet;
    }
}
