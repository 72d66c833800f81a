/*
 * Converts a ServerSettings object to and from a "server-settings" DOM element, writing one named
 * child element per setting. marshal writes the scalar settings through the inherited append
 * helpers, nests each property using the marshaller the factory returns for it, and records the
 * backup schedule only as its id. unmarshal reads the same element names back into a new
 * ServerSettings. Some fields are assigned directly and others are set by name through
 * ClassMetaData field metadata. It also rebuilds the properties into a sorted set owned by the new
 * settings, and it turns the schedule id into a Handle instead of loading the schedule. Both
 * directions call storeOriginalState on every property they handle.
 */
package com.torrotix.ubuild.domain.singleton.serversettings;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.persistent.XMLMarshaller;
import com.torrotix.ubuild.domain.persistent.XMLMarshallerFactory;
import com.torrotix.ubuild.domain.profile.DependencyTriggerType;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.schedule.Schedule;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshals/unmarshals ServerSettings objects
 */
public class ServerSettingsXMLMarshaller extends AbstractXMLMarshaller<ServerSettings> {
    /**
     * Name of the root element that marshal creates; unmarshal does not check the tag of the
     * element it is given.
     */
    private static final String SERVER_SETTINGS = "server-settings";
    
    /**
     * Child element names shared by marshal and unmarshal; each value must match in both
     * directions, and changing one means a setting stored under the old name is no longer found on
     * read.
     */
    private static final String REPOSITORY_EVENT_CACHE = "repository-event-cache";
    private static final String EXTERNAL_URL = "external-url";
    private static final String AGENT_EXTERNAL_URL = "agent-external-url";
    private static final String CODESTATION_DIGEST_ALGORITHM = "digest-algorithm";
    private static final String IS_AUDITED = "is-audited";
    private static final String PROPERTIES = "property-list";
    private static final String BACKUP_SCHEDULE = "backup-schedule";
    private static final String MAX_BACKUPS = "max-backups";
    private static final String ALLOW_DUAL_SESSIONS = "allow-dual-sessions";
    private static final String ALLOW_GUEST = "allow-guest";
    private static final String ALLOW_LOGIN_COOKIE = "allow-login-cookie";
    private static final String ALLOW_AUTO_COMPLETE = "allow-auto-complete";
    private static final String JOB_PRIORITY = "job-priority";
    private static final String MERGE_BUILD_REQUESTS = "merge-build-requests";
    private static final String DEPENDENCY_CONFLICT_DETECTION = "dep-conflict-detection";
    private static final String DASHBOARD_GRAPH_VISIBILITY = "dashboard-graph-visibility";
    private static final String DASHBOARD_PROJECT_GRAPH_VISIBILITY = "dashboard-project-graph-visibility";
    private static final String DASHBOARD_WORKFLOW_GRAPH_VISIBILITY = "dashboard-workflow-graph-visibility";
    private static final String SHOW_ERROR_TRACE_IN_UI = "show-error-trace";
    private static final String CASCADE_PROPS_TO_DEPS = "cascade-props-to-deps";
    private static final String DEFAULT_DEPENDENCY_TYPE = "def-dependency-type";
    private static final String ADMINISTRATIVE_LOCK = "admin-lock";
    private static final String NO_BUILD_IF_NO_PRIOR_SUCCESS = "no-build-if-prior-success";
    private static final String MERGE_MANUAL_REQUESTS = "merge-manual-requests";
    private static final String UNIQUE_NAMES_ACROSS_AUTH_REALMS = "unique-names-across-auth-realms";
    private static final String ALLOWED_ADDRESSES = "allowed-addresses";
    private static final String RCL_LICENSE_PATH = "rcl-license-path";
    /**
     * @see XMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(ServerSettings settings, Document doc)
            throws MarshallingException {
        Element result = doc.createElement(SERVER_SETTINGS);
        appendChildTextElement(result, EXTERNAL_URL, settings.getExternalUrl());
        appendChildTextElement(result, AGENT_EXTERNAL_URL, settings.getAgentExternalUrl());
        appendChildIntegerElement(result, REPOSITORY_EVENT_CACHE, settings.getRepositoryEventCacheTime());
        appendChildTextElement(result, CODESTATION_DIGEST_ALGORITHM, settings.getCodestationDigestAlgorithm());
        appendChildBooleanElement(result, IS_AUDITED, settings.isAudited());
        appendChildBooleanElement(result, MERGE_BUILD_REQUESTS, settings.isMergingBuildRequests());
        appendChildBooleanElement(result, SHOW_ERROR_TRACE_IN_UI, settings.isShowingErrorTracesInUI());
        appendChildBooleanElement(result, UNIQUE_NAMES_ACROSS_AUTH_REALMS, settings.isUniqueNamesAcrossAllAuthRealms());
        // Stored as the numeric id of the trigger type, which unmarshal maps back with
        // DependencyTriggerType.getForId.
        appendChildIntegerElement(result, DEFAULT_DEPENDENCY_TYPE, settings.getDefaultDependencyType().getId());
        // These two settings are read from the fields directly rather than through getters.
        appendChildBooleanElement(result, ADMINISTRATIVE_LOCK, settings.administrativeLock);
        appendChildBooleanElement(result, NO_BUILD_IF_NO_PRIOR_SUCCESS, settings.noBuildIfNoPriorSuccessfulBuilds);
        appendChildTextElement(result, ALLOWED_ADDRESSES, settings.getAllowedAddresses());
        
        Property[] properties = settings.getPropertyArray();
        Element propertiesElement = doc.createElement(PROPERTIES);
        for (Property property : properties) {
            // The marshaller is chosen per property object, whereas unmarshal asks for one
            // marshaller for the Property class.
            XMLMarshaller<Property> propMarshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(property);
            Element propertyElement = propMarshaller.marshal(property, doc);
            propertiesElement.appendChild(propertyElement);
            // Called right after the property is written, so its recorded original state matches
            // what was just marshalled.
            property.storeOriginalState();
        }
        // The property-list element is appended even when there are no properties, as an empty
        // element.
        result.appendChild(propertiesElement);
        // With no schedule the element is left out entirely, and unmarshal then leaves
        // backupScheduleHandle unset; a schedule with id 42 is written as the text "42".
        if (settings.getBackupSchedule() != null) {
            Long backupScheduleId = settings.getBackupSchedule().getId();
            appendChildTextElement(result, BACKUP_SCHEDULE, String.valueOf(backupScheduleId));
        }
        appendChildIntegerElement(result, MAX_BACKUPS, settings.getMaxBackups());
        appendChildBooleanElement(result, ALLOW_DUAL_SESSIONS, settings.isAllowDualSessions());
        appendChildBooleanElement(result, ALLOW_GUEST, settings.isAllowGuest());
        appendChildBooleanElement(result, ALLOW_LOGIN_COOKIE, settings.isAllowLoginCookie());
        appendChildBooleanElement(result, ALLOW_AUTO_COMPLETE, settings.isAllowAutoComplete());
        appendChildIntegerElement(result, JOB_PRIORITY, settings.getJobPriority());
        appendChildIntegerElement(result, DEPENDENCY_CONFLICT_DETECTION,
                settings.getDependencyConflictDetection());
        // Read from the field directly, like the administrative lock above.
        appendChildBooleanElement(result, MERGE_MANUAL_REQUESTS, settings.isMergingManualBuildRequests);
        appendChildBooleanElement(result, DASHBOARD_GRAPH_VISIBILITY, settings.getDashboardGraphVisibility());
        appendChildBooleanElement(result, DASHBOARD_PROJECT_GRAPH_VISIBILITY,
                settings.getDashboardProjectGraphVisibility());
        appendChildBooleanElement(result, DASHBOARD_WORKFLOW_GRAPH_VISIBILITY,
                settings.getDashboardWorkflowGraphVisibility());
        appendChildBooleanElement(result, CASCADE_PROPS_TO_DEPS, settings.isCascadingPropertiesToDependencies());

        appendChildTextElement(result, RCL_LICENSE_PATH, settings.getRclLicensePath());
        
        return result;
    }

    /**
     * @see XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public ServerSettings unmarshal(Element element)
            throws MarshallingException {
        // A missing element yields null instead of an exception.
        if (element == null) {
            return null;
        }
        
        ServerSettings result = null;
        // Field metadata lets the inject helpers set ServerSettings fields by name, so the strings
        // passed to getFieldMetaData must match the field names in ServerSettings exactly.
        ClassMetaData<ServerSettings> cmd = ClassMetaData.get(ServerSettings.class);
        try {
            // Fields filled by the inject helpers or the null-checked branches below keep their
            // constructor values when their element is absent.
            result = new ServerSettings(false);
            
            injectChildElementText(element, EXTERNAL_URL, result, cmd.getFieldMetaData("externalUrl"));
            injectChildElementText(element, AGENT_EXTERNAL_URL, result, cmd.getFieldMetaData("agentExternalUrl"));
            injectChildElementInteger(element, REPOSITORY_EVENT_CACHE, result, cmd.getFieldMetaData("repositoryEventCacheTime"));
            // Unlike the inject helpers, this overwrites the field with whatever getFirstChildText
            // returns, and the null checks further down show that this can be null.
            result.codestationDigestAlgorithm = DOMUtils.getFirstChildText(element, CODESTATION_DIGEST_ALGORITHM);
            injectChildElementBoolean(element, IS_AUDITED, result, cmd.getFieldMetaData("audited"));
            injectChildElementBoolean(element, MERGE_BUILD_REQUESTS, result, cmd.getFieldMetaData("isMergingBuildRequests"));
            // Boolean.valueOf(String) is true only for "true" in any case, so a missing element or
            // text such as "yes" gives false; "TRUE" gives true.
            result.administrativeLock = Boolean.valueOf(DOMUtils.getFirstChildText(element, ADMINISTRATIVE_LOCK));
            result.noBuildIfNoPriorSuccessfulBuilds = Boolean.valueOf(DOMUtils.getFirstChildText(element, NO_BUILD_IF_NO_PRIOR_SUCCESS));
            injectChildElementText(element, ALLOWED_ADDRESSES, result, cmd.getFieldMetaData("allowedAddresses"));
            
            Element propertiesElement = DOMUtils.getFirstChild(element, PROPERTIES);
            // A TreeSet orders properties by their natural ordering, and properties that compare
            // as equal collapse into one entry.
            SortedSet<Property> propertySet = new TreeSet<Property>();
            if (propertiesElement != null) {
                XMLMarshaller<Property> propMarshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(Property.class);
                
                // Only child elements named "property" are read; any other children of
                // property-list are ignored.
                List<Element> childElements = DOMUtils.getChildElementList(propertiesElement, "property");
                for (Element childElement : childElements) {
                    Property property = propMarshaller.unmarshal(childElement);
                    if (property != null) {
                        // The owner is set before storeOriginalState, so the recorded original
                        // state already includes the new settings as owner.
                        property.setOwner(result);
                        propertySet.add(property);
                        property.storeOriginalState();
                    }
                }
            }
            // The set is injected even when property-list is absent, so the result always gets a
            // set, which is empty in that case.
            cmd.injectFieldValue(result, "propertySet", propertySet);
            
            // Text such as "42" becomes a Handle to Schedule 42 without loading the schedule;
            // non-numeric text makes Long.valueOf throw, and the catch below turns that into a
            // MarshallingException.
            String backupScheduleId = DOMUtils.getFirstChildText(element, BACKUP_SCHEDULE);
            if (backupScheduleId != null) {
                Handle backupScheduleHandle = new Handle(Schedule.class, Long.valueOf(backupScheduleId));
                cmd.injectFieldValue(result, "backupScheduleHandle", backupScheduleHandle);
            }
            
            injectChildElementInteger(element, MAX_BACKUPS, result, cmd.getFieldMetaData("maxBackups"));
            injectChildElementBoolean(element, ALLOW_DUAL_SESSIONS, result, cmd.getFieldMetaData("allowDualSessions"));
            injectChildElementBoolean(element, ALLOW_GUEST, result, cmd.getFieldMetaData("allowGuest"));
            injectChildElementBoolean(element, ALLOW_LOGIN_COOKIE, result, cmd.getFieldMetaData("allowLoginCookie"));
            injectChildElementBoolean(element, ALLOW_AUTO_COMPLETE, result, cmd.getFieldMetaData("allowAutoComplete"));
            injectChildElementInteger(element, JOB_PRIORITY, result, cmd.getFieldMetaData("jobPriority"));
            injectChildElementInteger(element, DEPENDENCY_CONFLICT_DETECTION, result,
                    cmd.getFieldMetaData("dependencyConflictDetection"));
            injectChildElementBoolean(element, DASHBOARD_GRAPH_VISIBILITY, result,
                    cmd.getFieldMetaData("dashboardGraphVisibility"));
            injectChildElementBoolean(element, DASHBOARD_PROJECT_GRAPH_VISIBILITY, result,
                    cmd.getFieldMetaData("dashboardProjectGraphVisibility"));
            injectChildElementBoolean(element, DASHBOARD_WORKFLOW_GRAPH_VISIBILITY, result,
                    cmd.getFieldMetaData("dashboardWorkflowGraphsVisibility"));
            
            // This setting and the next are overwritten only when their element is present;
            // otherwise the constructor value stays.
            String showErrorTraceInUI = DOMUtils.getFirstChildText(element, SHOW_ERROR_TRACE_IN_UI);
            if (showErrorTraceInUI != null) {
                result.showingErrorTracesInUI = Boolean.valueOf(showErrorTraceInUI);
            }
            String uniqueNamesAcrossAuthRealms = DOMUtils.getFirstChildText(element, UNIQUE_NAMES_ACROSS_AUTH_REALMS);
            if (uniqueNamesAcrossAuthRealms != null) {
                result.uniqueNamesAcrossAllAuthRealms = Boolean.valueOf(uniqueNamesAcrossAuthRealms);
            }
            // Worked cases: text "false" gives false, text "yes" gives false through
            // Boolean.valueOf, and a missing element gives true.
            String cascadePropsToDeps = DOMUtils.getFirstChildText(element, CASCADE_PROPS_TO_DEPS);
            if (cascadePropsToDeps != null) {
                result.cascadePropertiesToDependencies = Boolean.valueOf(cascadePropsToDeps);
            }
            else {
                // default when the element is absent
                result.cascadePropertiesToDependencies = true;
            }
            // Non-numeric text makes Integer.valueOf throw, which ends in a MarshallingException;
            // a missing element keeps the constructor's dependency type.
            String defaultDependencyType = DOMUtils.getFirstChildText(element, DEFAULT_DEPENDENCY_TYPE);
            if (defaultDependencyType != null) {
                result.defaultDependencyType = DependencyTriggerType.getForId(Integer.valueOf(defaultDependencyType));
            }

            result.isMergingManualBuildRequests = DOMUtils.getFirstChildTextAsBoolean(element,
                    MERGE_MANUAL_REQUESTS);

            // Assigned directly, so a missing element overwrites the field with what
            // getFirstChildText returns.
            result.rclLicensePath = DOMUtils.getFirstChildText(element, RCL_LICENSE_PATH);
        } 
        catch (Exception e) {
            throwMarshallingException(e);
        }
        
        return result;
    }
}
