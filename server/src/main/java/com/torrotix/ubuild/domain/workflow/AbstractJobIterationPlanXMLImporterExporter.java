/*
 * Converts a job iteration plan to and from a DOM element. Export writes a type tag and that
 * type's own settings, then the parallel settings, the iteration names and the per-iteration
 * property lists. Import reads the same layout back and builds the matching plan class. The type
 * is stored as "iteration-type" with the value Fixed, AgentPool or Property. When that tag is
 * absent, import infers the type from the "iterations" count. Names and properties are keyed by a
 * 1-based "iteration" attribute, so their numbering is kept even when some iterations have nothing
 * stored.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AbstractJobIterationPlanXMLImporterExporter extends XMLImporterExporter {
    
    /**
     * Version stamped on every exported element through createClassElement.
     */
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        JobIterationPlan iterationPlan = (JobIterationPlan)obj;
        
        Document doc = context.getDocument();
        Element element = createClassElement(iterationPlan, context, name, CURRENT_VERSION);
        
        // The type tag written here is what doImport switches on. A plan of any other class gets
        // neither the tag nor any type-specific settings.
        if (iterationPlan instanceof FixedJobIterationPlan) {
            FixedJobIterationPlan fixedIterationPlan = (FixedJobIterationPlan)iterationPlan;
            element.appendChild(createTextElement(context, "iteration-type", "Fixed"));
            element.appendChild(createTextElement(context, "iterations", 
                    String.valueOf(fixedIterationPlan.getIterations())));
            element.appendChild(createTextElement(context, "unique-agents", 
                    String.valueOf(fixedIterationPlan.isRunningOnUniqueAgents())));
        }
        else if (iterationPlan instanceof AgentPoolJobIterationPlan) {
            AgentPoolJobIterationPlan agentPoolIterationPlan = (AgentPoolJobIterationPlan)iterationPlan;
            element.appendChild(createTextElement(context, "iteration-type", "AgentPool"));
            element.appendChild(createTextElement(context, "require-all-agents",  
                    String.valueOf(agentPoolIterationPlan.isRequiringAllAgents())));
        }
        else if (iterationPlan instanceof PropertyJobIterationPlan) {
            PropertyJobIterationPlan propertyIterationPlan = (PropertyJobIterationPlan)iterationPlan;
            element.appendChild(createTextElement(context, "iteration-type", "Property"));
            element.appendChild(createTextElement(context, "iteration-property",  
                    String.valueOf(propertyIterationPlan.getPropertyName())));
            element.appendChild(createTextElement(context, "unique-agents", 
                    String.valueOf(propertyIterationPlan.isRunningOnUniqueAgents())));
        }
        
        // Written for every plan type. A max-parallel value of -1 means every iteration may run at
        // once, per the plan's own contract.
        element.appendChild(createTextElement(context, "is-parallel",  
                String.valueOf(iterationPlan.isParallelIteration())));
        element.appendChild(createTextElement(context, "max-parallel", 
                String.valueOf(iterationPlan.getMaxParallelJobs())));
        
        Element iterationNamesElement = doc.createElement("iteration-names");
        Element propertiesElement = doc.createElement("properties");
        
        // The bound covers both the declared count and any higher iteration that carries a name or
        // properties. For example, an AgentPool plan returns -1 from getIterations, so with data
        // on iterations 1 to 3 the bound is max(-1, 3) = 3. A Fixed plan of 5 with data on 2
        // iterations gives 5.
        int iterations = Math.max(iterationPlan.getIterations(), 
                iterationPlan.getMaxIterationWithNameOrProperties());
        for (int i = 1; i <= iterations; i++) {
            String iterationName = iterationPlan.getIterationName(i);
            // Iterations without a name are skipped, so iteration-names can be sparse; the
            // attribute keeps each name tied to its number.
            if (iterationName != null) {
                Element iterationNameElement = doc.createElement("iteration-name");
                iterationNameElement.setAttribute("iteration", String.valueOf(i));
                // CDATA keeps the name text as is, even if it holds characters that are special in
                // XML.
                iterationNameElement.appendChild(doc.createCDATASection(iterationName));
                iterationNamesElement.appendChild(iterationNameElement);
            }
            
            List<Property> iterationProperties = iterationPlan.getIterationProperties(i);
            // This element is written for every iteration up to the bound, even when it has no
            // properties. On import, setIterationProperties then runs for each of those numbers,
            // so the rebuilt plan's property list reaches the full exported bound.
            Element iterationPropsElement = doc.createElement("iteration-properties");
            iterationPropsElement.setAttribute("iteration", String.valueOf(i));
            
            for (Property iterationProperty : iterationProperties) {
                String propName = iterationProperty.getName();
                String propValue = iterationProperty.getValue();
                
                Element iterationPropElement = doc.createElement("property");
                iterationPropElement.appendChild(createTextElement(context, "name", propName));
                iterationPropElement.appendChild(createTextElement(context, "value", propValue));
                
                iterationPropsElement.appendChild(iterationPropElement);
            }
            propertiesElement.appendChild(iterationPropsElement);
        }
        element.appendChild(iterationNamesElement);
        element.appendChild(propertiesElement);
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        
        String iterationType = DOMUtils.getFirstChildText(element, "iteration-type");
        // Without a type tag, an iterations value of -1 (what
        // AgentPoolJobIterationPlan.getIterations returns) selects AgentPool, and any other number
        // selects Fixed. For example, "4" gives a Fixed plan of 4. A missing or non-numeric
        // iterations element makes parseInt throw NumberFormatException.
        if (iterationType == null) {
            int iterations =  
                Integer.parseInt(DOMUtils.getFirstChildText(element, "iterations"));
            if (iterations == -1) {
                iterationType = "AgentPool";
            }
            else {
                iterationType = "Fixed";
            }
        }
        
        JobIterationPlan iterationPlan = null;
        if ("Fixed".equals(iterationType)) {
            // The FixedJobIterationPlan constructor rejects counts of 0 or below with
            // IllegalArgumentException, so a Fixed element with iterations "0" fails the import.
            iterationPlan =  
                    new FixedJobIterationPlan(  
                            Integer.parseInt(DOMUtils.getFirstChildText(element, "iterations")));
            // Boolean.valueOf yields false for null or for any text other than "true" (case
            // ignored), so a missing unique-agents element reads as false.
            iterationPlan.setRunningOnUniqueAgents(Boolean.valueOf(
                    DOMUtils.getFirstChildText(element, "unique-agents")));
        }
        else if ("AgentPool".equals(iterationType)) {
            AgentPoolJobIterationPlan agentPoolIterationPlan = new AgentPoolJobIterationPlan();
            agentPoolIterationPlan.setRequiringAllAgents(
                    Boolean.valueOf(DOMUtils.getFirstChildText(
                            element, "require-all-agents")));
            iterationPlan = agentPoolIterationPlan;
        }
        else if ("Property".equals(iterationType)) {
            PropertyJobIterationPlan propertyIterationPlan = 
                    new PropertyJobIterationPlan(
                            DOMUtils.getFirstChildText(
                                    element, "iteration-property"));
            iterationPlan = propertyIterationPlan;
            iterationPlan.setRunningOnUniqueAgents(Boolean.valueOf(
                    DOMUtils.getFirstChildText(element, "unique-agents")));
        }
        
        // If iteration-type names none of the three types, iterationPlan is still null here and
        // this call throws NullPointerException.
        iterationPlan.setParallelIteration(Boolean.valueOf(
                DOMUtils.getFirstChildText(element, "is-parallel")));
        // parseInt needs max-parallel to be present and numeric; -1 round-trips unchanged.
        iterationPlan.setMaxParallelJobs(Integer.parseInt(
                DOMUtils.getFirstChildText(element, "max-parallel")));
        
        Element iterationNamesElement = DOMUtils.getFirstChild(element, "iteration-names");
        if (iterationNamesElement != null) {
            for (Element iterationNameElement 
                    : DOMUtils.getChildElementArray(iterationNamesElement, "iteration-name")) {
                String iterationStr = DOMUtils.getAttribute(iterationNameElement, "iteration");
                int iterationNum = Integer.parseInt(iterationStr);
                
                // setIterationName pads the name list with nulls up to iterationNum. Names stored
                // for iterations 2 and 5 therefore leave 1, 3 and 4 null.
                String iterationName = DOMUtils.getChildText(iterationNameElement);
                
                iterationPlan.setIterationName(iterationNum, iterationName);
            }
        }
        
        Element propertiesElement = DOMUtils.getFirstChild(element, "properties");
        if (propertiesElement != null) {
            Element[] iterationPropsElements = 
                    DOMUtils.getChildElementArray(propertiesElement, "iteration-properties");
            for (int i = 0; i < iterationPropsElements.length; i++) {
                List<Property> iterationProps = new ArrayList<Property>();
                String iterationStr = DOMUtils.getAttribute(iterationPropsElements[i], "iteration");
                int iterationNum = Integer.parseInt(iterationStr);
                
                Element[] iterationPropElements = 
                        DOMUtils.getChildElementArray(iterationPropsElements[i], "property");
                for (int p = 0; p < iterationPropElements.length; p++){
                    String propName = DOMUtils.getFirstChildText(iterationPropElements[p], "name");
                    String propValue = DOMUtils.getFirstChildText(iterationPropElements[p], "value");
                    // Only the name and value are kept in the XML, so the other two constructor
                    // arguments are fixed here for every imported property.
                    iterationProps.add(new Property(propName, null, propValue, false));
                }
                // setIterationProperties copies the list and replaces any earlier list for that
                // iteration, so if an iteration number appears twice, the later element wins.
                iterationPlan.setIterationProperties(iterationNum, iterationProps);
            }
        }
        
        return iterationPlan;
    }

}
