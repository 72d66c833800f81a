/*
 * Removes every node named script-group, along with everything inside it, from an XML document by
 * walking the tree depth first from the document node. upgradeDocument is the only entry point,
 * and no state is kept between calls.
 */
package com.torrotix.ubuild.domain.xml.upgraders;

import com.torrotix.ubuild.domain.xml.XMLImporterExporterDocumentUpgrader;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScriptGroupRemover
implements XMLImporterExporterDocumentUpgrader {

    @Override
    public void upgradeDocument(Document doc) throws DOMException {
        removeScriptGroupNodes(doc);
    }

    private void removeScriptGroupNodes(Node node) {
        NodeList scriptGroupNodes = node.getChildNodes();
        
        for (int i = 0; i < scriptGroupNodes.getLength(); i++) {
            Node childNode = scriptGroupNodes.item(i);
            
            // Matching is on the exact node name, so a removed node's subtree is never visited.
            // Every other child is recursed into before the loop moves to its next sibling.
            if ("script-group".equals(childNode.getNodeName())) {
                childNode.getParentNode().removeChild(childNode);
                // the node list is live, so the next sibling now sits at this index
                i--;
            }
            else {
                removeScriptGroupNodes(childNode);
            }
        }
    }
}
