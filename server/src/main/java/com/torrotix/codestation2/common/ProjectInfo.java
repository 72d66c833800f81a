/*
 * Builds a ProjectInfo from a DOM element. Project and workflow come from the element's
 * attributes. Each artifact-set element becomes an ArtifactSetDescriptor whose filter comes from
 * its own include and exclude children. The finished object keeps an unmodifiable copy of the
 * sets.
 */
package com.torrotix.codestation2.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A project and workflow with the artifact sets they depend on, read from XML such as
 * {@code <project-info project="p" workflow="w"><artifact-set project="q" build-life="12"
 * name="lib"><include>**&#47;*.jar</include><exclude>...</exclude></artifact-set></project-info>}.
 */
public class ProjectInfo {

    public static ProjectInfo unmarshal(Element element) {
        List<ArtifactSetDescriptor> artifactSets = new ArrayList<ArtifactSetDescriptor>();
        // getElementsByTagName searches all descendants in document order, not only direct
        // children.
        NodeList sets = element.getElementsByTagName("artifact-set");
        for (int i = 0; i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            // By the DOM standard a missing attribute reads as an empty string, which becomes a
            // null build life id. Text that is not a number makes Long.valueOf throw
            // NumberFormatException.
            String buildLife = set.getAttribute("build-life");
            artifactSets.add(new ArtifactSetDescriptor(set.getAttribute("project"),
                    buildLife.isEmpty() ? null : Long.valueOf(buildLife), set.getAttribute("name"),
                    new ArtifactFilterSpecifier(texts(set, "include"), texts(set, "exclude"))));
        }
        return new ProjectInfo(element.getAttribute("project"), element.getAttribute("workflow"), artifactSets);
    }

    private static String[] texts(Element parent, String name) {
        List<String> result = new ArrayList<String>();
        // Only direct children are scanned, so include or exclude elements nested deeper are
        // ignored. Their text is trimmed.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                result.add(node.getTextContent().trim());
            }
        }
        // Returns null rather than an empty array when there are none. For includes this matters:
        // an empty array would make the copier accept nothing, while null accepts everything.
        return result.isEmpty() ? null : result.toArray(new String[result.size()]);
    }

    private final String project;
    private final String workflow;
    private final List<ArtifactSetDescriptor> artifactSets;

    public ProjectInfo(String project, String workflow, List<ArtifactSetDescriptor> artifactSets) {
        this.project = project;
        this.workflow = workflow;
        // Copied first, so later changes to the caller's list do not show through.
        this.artifactSets = Collections.unmodifiableList(new ArrayList<ArtifactSetDescriptor>(artifactSets));
    }

    public String getProject() {
        return project;
    }

    public String getWorkflow() {
        return workflow;
    }

    public List<ArtifactSetDescriptor> getArtifactSets() {
        return artifactSets;
    }
}
