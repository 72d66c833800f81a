/*
 * Converts ArtifactDeliverPatterns to and from XML elements. Export writes format version 2, where
 * the artifact set appears as a handle reference and the set itself is queued for export. Import
 * also accepts version 1, where the set was referenced by name and is looked up among existing
 * sets.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.artifacts.ArtifactSetFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public class ArtifactDeliverPatternsXMLImporterExporter extends XMLImporterExporter {

    /**
     * Version written into exported elements; doImport branches on the version read back.
     */
    private static int CURRENT_VERSION = 2;

    public ArtifactDeliverPatternsXMLImporterExporter() {
    }

    public Element doExport(Object obj, String name, XMLExportContext context) {
        ArtifactDeliverPatterns artifactDeliver = (ArtifactDeliverPatterns) obj;

        context.getDocument();
        Element element = createPersistentElement(artifactDeliver, context, name, CURRENT_VERSION);
        // Marks this object exported, then queues its artifact set under the name artifact-set so
        // the referenced set travels with the export.
        context.markAsExported(artifactDeliver);

        context.addToExport(artifactDeliver.getArtifactSet(), "artifact-set");
        
        element.appendChild(createHandleElement(context, "artifact-set", artifactDeliver.getArtifactSet()));

        // Pattern fields are written as text children; doImport reads them back by these same
        // element names.
        element.appendChild(createTextElement(context, "base-dir", artifactDeliver.getBaseDirectory()));
        element.appendChild(createTextElement(context, "artifact-patterns", artifactDeliver.getArtifactPatternsString()));
        element.appendChild(createTextElement(context, "artifact-exclude", artifactDeliver.getArtifactExcludePatternsString()));

        return element;
    }

    public ArtifactDeliverPatterns doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        int version = getPersistentVersion(element);
        
        ArtifactDeliverPatterns artifactDeliver = new ArtifactDeliverPatterns(true);

        try {
            ArtifactSet artifactSet = null;
            // Version 1 stores the set's name as text; the set must already exist, otherwise the
            // import fails.
            if (version == 1) {
                // lookup artifact set by name
                String artifactSetName = DOMUtils.getFirstChildText(element, "artifact-set");
                artifactSet = ArtifactSetFactory.getInstance().restoreForName(artifactSetName);
                if (artifactSet == null) {
                    throw new RuntimeException(
                            "Unable to import artifact delivery configuration because a artifact set does not exist: " + artifactSetName);
                }
            }
            else if (version == 2) {
                // Version 2 stores the exported handle, and the import context resolves that old
                // handle to its counterpart here.
                Element artifactSetElement = DOMUtils.getFirstChild(element, "artifact-set");
                Handle oldTemplateHandle = readHandle(artifactSetElement);
                artifactSet = (ArtifactSet) context.lookupPersistent(oldTemplateHandle);
            }

            // Any version other than 1 or 2 leaves the set null.
            artifactDeliver.setArtifactSet(artifactSet);

            artifactDeliver.setBaseDirectory(DOMUtils.getFirstChildText(element, "base-dir"));
            artifactDeliver.setArtifactExcludePatterns(DOMUtils.getFirstChildText(element, "artifact-exclude"));
            artifactDeliver.setArtifactPatterns(DOMUtils.getFirstChildText(element, "artifact-patterns"));
        }
        catch (Exception e) {
            // Every failure, including the missing-set error above, reaches the caller as a
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }

        return artifactDeliver;
    }
}
