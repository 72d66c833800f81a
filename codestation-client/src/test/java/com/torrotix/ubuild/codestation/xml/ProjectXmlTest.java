/*
 * Round-trips one dependencies document through JAXB. It unmarshals the document, checks values
 * taken from attributes, nested elements and repeated elements, then marshals the result and
 * compares it with the input.
 */
package com.torrotix.ubuild.codestation.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class ProjectXmlTest {
    private final String xml = "<project><name>app</name><process-id>5</process-id>"
            + "<dependencies conflict-strategy=\"favor-new\"><dependency><cs-project><name>tools</name>"
            + "<project-id>3</project-id></cs-project><criteria><status>passed</status></criteria>"
            + "<delivery><artifact-set>bin</artifact-set><directory>lib</directory><directory>tools</directory>"
            + "<transitive>true</transitive></delivery></dependency></dependencies>"
            + "<deliverables><delivery><artifact-set>dist</artifact-set><directory>build</directory>"
            + "<offset>app</offset><include>**/*.jar</include></delivery></deliverables></project>";

    @Test
    public void readsAndWritesADependenciesDocument() throws Exception {
        // A context built from a package name requires an ObjectFactory or a jaxb.index in that
        // package.
        JAXBContext context = JAXBContext.newInstance(Project.class.getPackage().getName());
        Project project = (Project) context.createUnmarshaller().unmarshal(new StringReader(xml));

        assertEquals(Long.valueOf(5), project.getProcessId());
        // The attribute value favor-new must map to the enum constant FAVOR_NEW.
        assertEquals(DependencyConflictStrategy.FAVOR_NEW, project.getDependencies().getConflictStrategy());
        Dependency dependency = project.getDependencies().getDependency().get(0);
        assertEquals(Long.valueOf(3), dependency.getCsProject().getProjectId());
        assertEquals("passed", dependency.getCriteria().getStatus());
        // Repeated directory elements form a list, and index 1 is the second one, tools.
        assertEquals("tools", dependency.getDelivery().get(0).getDirectory().get(1));
        assertTrue(dependency.getDelivery().get(0).isTransitive());
        assertEquals("**/*.jar", project.getDeliverables().getDelivery().get(0).getInclude().get(0));

        StringWriter written = new StringWriter();
        context.createMarshaller().marshal(project, written);
        // endsWith allows for the XML declaration the marshaller writes first; the rest must match
        // character for character, so element order and attribute form are checked too.
        assertTrue(written.toString(), written.toString().endsWith(xml));
    }
}
