/*
 * Serves REST endpoints under /deploy/componentTemplate that list, read, version, export, import,
 * upgrade, save, copy processes into and delete component templates. The overridden getBasicJSON,
 * getLinkedJSON, getExtendedJSON and getExportJSON build the JSON sections that the inherited
 * toJSON calls ask for through JSONOutputType values. The export and import paths mirror each
 * other: getExportJSON writes the keys that importTemplateFromJSON reads back. Those keys cover
 * property definitions, property values, component processes, generic processes and team mappings.
 * The import and upgrade endpoints both parse the uploaded file and pass it through
 * importTemplateFromJSON, differing only in the upgrade flag and a decryption check. Factories are
 * fetched from FactoryLookup on every call, so no data is kept between requests.
 */
package com.torrotix.ds.web.rest.config;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Component.ComponentType;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.web.param.deploy.ComponentTemplateParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.plugin.SourceConfigPluginResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.process.ProcessResource.ProcessUpgradeType;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/deploy/componentTemplate")
public class ComponentTemplateResource extends SecuredResource<ComponentTemplate> {
    private static final Logger log = Logger.getLogger(ComponentTemplateResource.class);

    /**
     * Injected by the JAX-RS runtime only on instances it manages; instances built through
     * getInstance() do not receive it.
     */
    @Context UriInfo uriInfo;

    /**
     * Returns a fresh instance on every call rather than a shared one, so callers in other
     * resources get no injected context and hold no state across calls.
     */
    public static ComponentTemplateResource getInstance() {
        return new ComponentTemplateResource();
    }

    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }

    @Override
    protected JSONObject getBasicJSON(ComponentTemplate target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("securityResourceId", target.getSecurityResourceId());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("path", target.getPersistenceData().getPath());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("ignoreQualifiers", target.getIgnoreQualifiers());

        ComponentType componentType = target.getComponentType();
        if (componentType == null) {
            componentType = ComponentType.STANDARD;
        }

        result.put("componentType", componentType.toString());
        result.put("tags", new TagResource().toJSON(target.getTags(), JSONOutputType.BASIC));

        SourceConfigPlugin sourceConfigPlugin = target.getSourceConfigPlugin();
        if (sourceConfigPlugin != null) {
            result.put("sourceConfigPluginName", sourceConfigPlugin.getName());
        }

        result.put("active", target.isActive());
        result.put("created", target.getCreatedTime());

        SecurityUser user = target.getUser();
        if (user != null) {
            result.put("user", user.getActualName());
        }

        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(ComponentTemplate target) throws Exception {
        JSONObject result = new JSONObject();

        Commit commit = getComponentTemplateFactory().getCommit(target.getPersistenceData().getCommit());
        result.put("commit", CommitResource.getInstance().toJSON(commit));

        SourceConfigPlugin sourceConfigPlugin = target.getSourceConfigPlugin();
        if (sourceConfigPlugin != null) {
            result.put("sourceConfigPlugin", new SourceConfigPluginResource().toJSON(
                    sourceConfigPlugin, JSONOutputType.BASIC, JSONOutputType.LINKED));
        }

        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(ComponentTemplate target) throws Exception {
        JSONObject result = new JSONObject();

        PropSheet sourceConfigPropSheet = target.getSourceConfigPropSheet();
        if (sourceConfigPropSheet != null) {
            result.put("sourceConfigProperties",
                    PropValueResource.getInstance().toJSON(sourceConfigPropSheet.getPropValueList()));
        }

        PropSheetDef templatePropSheetDef = target.getPropSheetDef();
        if (templatePropSheetDef != null) {
            result.put("propDefs", PropDefResource.getInstance().toJSON(
                    templatePropSheetDef.getPropDefList()));
        }

        PropSheet templatePropSheet = target.getPropSheet();
        if (templatePropSheet != null) {
            result.put("propValues", PropValueResource.getInstance().toJSON(
                    templatePropSheet.getPropValueList()));
            result.put("propSheet", PropSheetResource.getInstance().toJSON(templatePropSheet));
        }

        PropSheetDef templateEnvPropSheetDef = target.getEnvPropSheetDef();
        if (templateEnvPropSheetDef != null) {
            result.put("envPropDefs", PropDefResource.getInstance().toJSON(
                templateEnvPropSheetDef.getPropDefList()));
        }

        PropSheetDef resourcePropSheetDef = target.getResourcePropSheetDef();
        if (resourcePropSheetDef != null) {
            result.put("resPropDefs", PropDefResource.getInstance().toJSON(
                resourcePropSheetDef.getPropDefList()));
        }

        // Extended Security
        result.put("extendedSecurity", getExtendedSecurityJSON(target));

        return result;
    }

    @Override
    protected JSONObject getExportJSON(ComponentTemplate target) throws Exception {
        JSONObject result = null;

        result = getBasicJSON(target);
        // trimToEmpty turns a null name into "" and "  Build Template " into "Build Template", so
        // the download file name and the import lookup by name never see stray whitespace.
        result.put("name", StringUtils.trimToEmpty(target.getName()));

        result.remove("id");
        result.remove("versionCount");
        result.remove("version");
        result.remove("readable");
        result.remove("user");
        result.remove("created");

        PropSheet sourceConfigPropSheet = target.getSourceConfigPropSheet();
        if (sourceConfigPropSheet != null) {
            result.put("sourceConfigProperties", PropValueResource.getInstance().toJSON(
                    sourceConfigPropSheet.getPropValueList(), JSONOutputType.EXPORT));
        }

        PropSheetDef envPropSheetDef = target.getEnvPropSheetDef();
        if (envPropSheetDef != null) {
            result.put("envPropDefs", PropDefResource.getInstance().toJSON(
                    envPropSheetDef.getPropDefList(), JSONOutputType.EXPORT));
        }

        PropSheetDef resourcePropSheetDef = target.getResourcePropSheetDef();
        if (resourcePropSheetDef != null) {
            // Unlike the other sections, only the resource property definitions declared directly
            // on this sheet are exported, via getDirectPropDefList.
            result.put("resPropDefs", PropDefResource.getInstance().toJSON(
                    resourcePropSheetDef.getDirectPropDefList(), JSONOutputType.EXPORT));
        }

        PropSheetDef templatePropSheetDef = target.getPropSheetDef();
        if (templatePropSheetDef != null) {
            result.put("propDefs", PropDefResource.getInstance().toJSON(
                    templatePropSheetDef.getPropDefList(), JSONOutputType.EXPORT));
        }

        PropSheet propSheet = target.getPropSheet();
        if (propSheet != null) {
            // Exported under the key properties, which is the key the import reads; the extended
            // view uses propValues for the same list.
            result.put("properties", PropValueResource.getInstance().toJSON(
                    propSheet.getPropValueList(), JSONOutputType.EXPORT));
        }

        // Only active component processes are exported, so inactive ones are not recreated on
        // import.
        result.put("processes", ComponentProcessResource.getInstance().toJSON(
                target.getActiveComponentProcessList(), JSONOutputType.EXPORT));

        JSONArray genericProcessesJson = exportGenericProcesses(target);
        result.put("genericProcesses", genericProcessesJson);

        // Add the team mappings
        result.put("teamMappings", getTeamMappings(target));

        return result;
    }

    /**
     * Serializes the generic processes linked to the template. Every process is checked with
     * assertRead before any output is built, so one unreadable process aborts the whole export
     * with whatever assertRead throws.
     */
    private JSONArray exportGenericProcesses(ComponentTemplate target) throws Exception{
        Set<SecuredPersistentProcess> processes = target.getLinkedGenericProcesses();
        for (SecuredPersistentProcess proc : processes) {
            proc.assertRead();
        }

        JSONArray genericProcessesJson = ProcessResource.getInstance().toJSON(processes,
            JSONOutputType.EXPORT);
        return genericProcessesJson;
    }

    @Override
    public ComponentTemplate restore(Object id) {
        if (id instanceof UUID) {
            ComponentTemplate result = getComponentTemplateFactory().getComponentTemplateForId((UUID) id);
            return result;
        }
        throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getActiveComponentTemplates() throws Exception {
        List<ComponentTemplate> componentTemplates = getComponentTemplateFactory().getAllActiveComponentTemplates();
        JSONArray result = toJSON(componentTemplates, JSONOutputType.BASIC, JSONOutputType.SECURITY);
        return result;
    }

    @GET
    @Path("/all")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllComponentTemplates() throws Exception {
        List<ComponentTemplate> componentTemplates = getComponentTemplateFactory().getAllComponentTemplates();
        return toJSON(componentTemplates, JSONOutputType.ALL);
    }

    @GET
    @Path("/{componentTemplateId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponentTemplate(@PathParam("componentTemplateId") UUID componentTemplateId,
                                           @PathParam("version") Integer version) throws Exception {
        ComponentTemplate componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId,
                version);
        JSONObject result = toJSON(componentTemplate, JSONOutputType.ALL);
        return result;
    }

    @GET
    @Path("/{componentTemplateId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportComponentTemplate(@PathParam("componentTemplateId") UUID componentTemplateId)
        throws Exception {

        ComponentTemplate componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(
                componentTemplateId, -1);
        JSONObject result = toJSON(componentTemplate, JSONOutputType.EXPORT);
        String stringResult = result.toString(4);

        // The name is URL-encoded for both the plain filename and the RFC 5987 filename*
        // parameter. URLEncoder turns spaces into plus signs, so "My Template" downloads as
        // My+Template.json.
        ResponseBuilder builder = Response.ok(stringResult)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\""+URLEncoder.encode(result.getString("name"), "UTF-8")+".json\"; filename*=UTF-8''"+
                    URLEncoder.encode(result.getString("name")+".json", "UTF-8"));
        return builder.build();
    }

    @GET
    @Path("/{componentTemplateId}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentTemplateVersions(@PathParam("componentTemplateId") UUID componentTemplateId)
            throws Exception {
        ComponentTemplate componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId);
        JSONArray result = new JSONArray();
        List<Commit> commits = getComponentTemplateFactory().getCommits(componentTemplate);
        Collections.reverse(commits);
        for (Commit commit : commits) {
            ComponentTemplate templateVersion = getComponentTemplateFactory().getComponentTemplateForIdAndCommit(
                    componentTemplateId, commit.getId());
            result.put(toJSON(templateVersion, JSONOutputType.BASIC, JSONOutputType.LINKED));
        }
        return result;
    }

    @GET
    @Path("/{componentTemplateId}/{version}/processes/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentTemplateProcesses(@PathParam("componentTemplateId") UUID componentTemplateId,
                                                   @PathParam("version") Integer version,
                                                   @PathParam("inactive") Boolean inactive) throws Exception {
        return getComponentProcessJSON(componentTemplateId, version, inactive, false);
    }

    @GET
    @Path("/{componentTemplateId}/{version}/fullProcesses/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getFullComponentTemplateProcesses(@PathParam("componentTemplateId") UUID componentTemplateId,
                                                   @PathParam("version") Integer version,
                                                   @PathParam("inactive") Boolean inactive) throws Exception {
        return getComponentProcessJSON(componentTemplateId, version, inactive, true);
    }

    /**
     * Shared by both process-list endpoints. The inactive flag picks the full list or the
     * active-only list, and full picks the ALL output types or BASIC plus LINKED.
     */
    private JSONArray getComponentProcessJSON(UUID componentTemplateId,
                                              Integer version,
                                              Boolean inactive,
                                              boolean full) throws Exception{
        ComponentTemplate componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(
            componentTemplateId, version);
        List<ComponentProcess> componentProcessList;

        if (inactive){
            componentProcessList = componentTemplate.getComponentProcessList();
        }
        else{
            componentProcessList = componentTemplate.getActiveComponentProcessList();
        }

        JSONArray result = null;
        if(full){
            result = ComponentProcessResource.getInstance()
                .toJSON(componentProcessList, JSONOutputType.ALL);
        }
        else{
            result = ComponentProcessResource.getInstance()
                .toJSON(componentProcessList, JSONOutputType.BASIC, JSONOutputType.LINKED);
        }

        return result;
    }

    @GET
    @Path("/{templateParam}/numComponents")
    @Produces(MediaType.TEXT_PLAIN)
    public String getNumComponentsForComponentTemplate(@PathParam("templateParam") ComponentTemplateParam templateParam) {
        ComponentTemplate componentTemplate = templateParam.getValue();
        return Long.toString(getComponentFactory().getNumComponentsUsingComponentTemplate(componentTemplate));
    }

    @Deprecated
    @GET
    @Path("/{componentTemplateId}/{version}/components")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getActiveComponentTemplateComponents(
            @PathParam("componentTemplateId") UUID componentTemplateId,
            @PathParam("version") Integer version) throws Exception {

        ComponentTemplate componentTemplate =
            getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId, version);
        List<Component> components = getComponentFactory().getActiveComponentsForTemplate(componentTemplate);

        return ComponentResource.getInstance().toJSON(
                components, JSONOutputType.BASIC, JSONOutputType.SECURITY, JSONOutputType.LINKED);
    }

    @Deprecated
    @GET
    @Path("/{componentTemplateId}/{version}/components/all")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllComponentTemplateComponents(
            @PathParam("componentTemplateId") UUID componentTemplateId,
            @PathParam("version") Integer version) throws Exception {

        ComponentTemplate componentTemplate =
            getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId, version);
        List<Component> components = getDeployConfigFactory().getAllComponentsForTemplate(componentTemplate);

        return ComponentResource.getInstance().toJSON(
                components, JSONOutputType.BASIC, JSONOutputType.SECURITY, JSONOutputType.LINKED);
    }

    @GET
    @Path("/{componentTemplateId}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentTemplateChangelog(@PathParam("componentTemplateId") UUID componentTemplateId) throws Exception {
        ComponentTemplate componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(
                componentTemplateId);
        JSONArray result = new JSONArray();
        List<Commit> commits = getComponentTemplateFactory().getCommits(componentTemplate);
        long counter = 0;

        // Number the commits in listing order, starting at 1
        for (Commit commit : commits) {
            counter++;

            // Append the commit to the result
            JSONObject historyEntry = CommitResource.getInstance().toJSON(commit);

            historyEntry.put("version", counter);

            result.put(historyEntry);
        }
        return result;
    }

    /**
     * Upgrade a Component Template
     *
     * @param   input
     *          the form parameter JSON data as a String
     * @param   fileDetail
     *          the details of the file as a FormDataContentDisposition
     *
     * @return  returns a string representing the imported Component Template
     *
     * @throws  Exception
     *          if there's a security or other problem
     */
    @POST
    @Path("/upgrade")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String upgradeComponentTemplate(
    		@FormDataParam("file") String input,
    		@FormDataParam("file") FormDataContentDisposition fileDetail,
    		@QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType) throws Exception {
    	JSONObject result = new JSONObject();
    	try {
    		JSONObject submittedJson = new JSONObject(input);
    		ComponentTemplate comptemp = importTemplateFromJSON(submittedJson, true, processUpgradeType);

            result = toJSON(comptemp, JSONOutputType.BASIC);
            result.put("status", "ok");
        }
        catch (Exception e) {
            handleImportError(result, e);
        }

        return "<textarea>" + result + "</textarea>";
    }

    /**
     * Always ends by throwing, so callers never reach the code after their catch block. It first
     * records status failed and an error text chosen in this order: a formatted toString when the
     * message is null, then the translated message of a TranslatableException, then the raw
     * message. The JSON is logged and carried inside a TextareaWrappedException.
     */
    private void handleImportError(JSONObject result, Exception e) throws Exception {
        result.put("status", "failed");
        if (e.getMessage() == null) {
            result.put("error", TranslateUtil.getInstance().getValue("An Exception occurred: %s",
                                                                     e.toString()));
        }
        else if (e instanceof TranslatableException) {
            result.put("error", ((TranslatableException)e).getTranslatedMessage());
        }
        else {
            result.put("error", e.getMessage());
        }

        log.error(e.getMessage(), e);
        throw new TextareaWrappedException(result.toString(), e);
    }

    /**
     * Imports a template when isUpgrade is false, and updates an existing template of the same
     * name when it is true. The steps run in order: basic fields, source config, the environment,
     * resource and template property definitions, template property values, generic processes,
     * then component processes.
     */
    public ComponentTemplate importTemplateFromJSON(JSONObject submittedJson, boolean isUpgrade,
    		ProcessUpgradeType processUpgradeType)throws Exception, JSONException {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String componentTypeName = JSONUtilities.getStringFromJsonObject(submittedJson, "componentType");

        // The name decides the case. A fresh import fails with a TranslatableException if the name
        // is already taken, and an upgrade fails if it is not.
        ComponentTemplate componentTemplate = getComponentTemplateFactory().restoreComponentTemplateForName(name);
        if (componentTemplate != null && !isUpgrade) {
            throw new TranslatableException("Component Template with name %s already exists!", name);
        }
        else if (componentTemplate == null && isUpgrade) {
            throw new TranslatableException("Component Template with name %s does not exist!", name);
        }

        String sourceConfigPluginName = JSONUtilities.getStringFromJsonObject(submittedJson, "sourceConfigPluginName");

        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        // A fresh import always builds a new security resource and template and ignores any
        // teamMappings in the file. An upgrade keeps the existing template and replaces its team
        // mappings only when the file has them.
        if (!isUpgrade) {
            SecurityResource resource = getComponentTemplateFactory().createResourceForSecured(
            		ComponentTemplate.class, name);
            componentTemplate = getComponentTemplateFactory().createComponentTemplate(name, resource);
        }
        // Team mappings from the file are only applied when upgrading
        else if (teams != null){
            saveTeamMappings(componentTemplate, teams);
        }

        // The plugin is found by name only. The properties arrive as an array of name/value
        // objects; a repeated name keeps its last value, because it overwrites the earlier HashMap
        // entry.
        SourceConfigPlugin sourceConfigPlugin = getSourceConfigPluginFactory().getLatestPluginForName(sourceConfigPluginName);
        Map<String, String> sourceConfigProperties = new HashMap<String, String>();

        JSONArray sourceConfigPropertiesJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "sourceConfigProperties");
        if (sourceConfigPropertiesJson != null) {
            for (int i = 0; i < sourceConfigPropertiesJson.length(); i++) {
                JSONObject propObj = sourceConfigPropertiesJson.getJSONObject(i);
                sourceConfigProperties.put(JSONUtilities.getStringFromJsonObject(propObj, "name"),
                        JSONUtilities.getStringFromJsonObject(propObj, "value"));
            }
        }

        // The description from the file is applied even when it is absent, so an upgrade can clear
        // an existing description.
        componentTemplate.setDescription(description);

        if (componentTypeName == null) {
            componentTypeName = ComponentType.STANDARD.toString();
        }

        // A missing componentType defaults to STANDARD. Any other string must exactly match an
        // enum constant, or Enum.valueOf throws IllegalArgumentException.
        componentTemplate.setComponentType(ComponentType.valueOf(componentTypeName));
        componentTemplate.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);

        PropSheetDef group = componentTemplate.getEnvPropSheetDef();
        JSONArray envPropDefJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "envPropDefs");

        // Called even when envPropDefs is missing. importPropertyDefs only checks permission for a
        // non-empty array and hands a null array on to PropDefResource.
        importPropertyDefs(group, envPropDefJson, isUpgrade, componentTemplate);

        PropSheetDef resSheetDef = componentTemplate.getResourcePropSheetDef();
        JSONArray resPropDefJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resPropDefs");

        // Unlike the other two definition sets, resource property definitions are skipped entirely
        // when the key is absent.
        if (resPropDefJson != null) {
            importPropertyDefs(resSheetDef, resPropDefJson, isUpgrade, componentTemplate);
        }

        PropSheetDef sheetDef = componentTemplate.getPropSheetDef();
        JSONArray propDefJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");

        importPropertyDefs(sheetDef, propDefJson, isUpgrade, componentTemplate);

        PropSheet propSheet = componentTemplate.getPropSheet();
        JSONArray propJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "properties");

        // Values are imported after all definitions, so the definitions they belong to already
        // exist.
        importProperties(propSheet, propJson, isUpgrade);

        JSONArray genericProcArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "genericProcesses");
        if(genericProcArray != null){
            for (int i = 0; i < genericProcArray.length(); i++){
                JSONObject genericProcObject = genericProcArray.getJSONObject(i);
                // Each generic process is imported using the requested upgrade type, and the whole
                // file is passed along with it. This happens before any component process is
                // touched.
                ProcessResource.getInstance().importProcessForUpgradeType(processUpgradeType, genericProcObject, submittedJson);
            }
        }

        JSONArray procsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "processes");

        // Two passes: the first finds or creates every named process on the template, and the
        // second updates each one from its JSON. Every process therefore exists before any is
        // updated. HashMap iteration means the second pass does not follow the file order.
        Map<ComponentProcess, JSONObject> procMap = new HashMap<ComponentProcess, JSONObject>();
        for (int i = 0 ; i < procsJson.length() ; i++) {
            JSONObject procJsonObj = procsJson.getJSONObject(i);

            ComponentProcess thisProc = getOrCreateProcess(procJsonObj, componentTemplate, isUpgrade);
            procMap.put(thisProc, procJsonObj);
        }
        for (Entry<ComponentProcess, JSONObject> ent : procMap.entrySet()) {
            updateProcessFromJson(ent.getValue(), ent.getKey(), isUpgrade);
        }
        return componentTemplate;
    }

    /**
     * Delegates to PropSheetResource, which receives the upgrade flag to decide how to treat
     * existing values.
     */
    private void importProperties(PropSheet propSheet, JSONArray propJson, boolean isUpgrade) throws Exception {
        PropSheetResource.getInstance().importProperties(propSheet, propJson, isUpgrade);
    }

    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String importComponentTemplate(
                @FormDataParam("file") String input,
                @FormDataParam("file") FormDataContentDisposition fileDetail,
                @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType) throws Exception {
        JSONObject result = new JSONObject();

        try {
            JSONObject submittedJson = new JSONObject(input);
            ImportExportHelper.assertAllValuesCanBeDecrypted(submittedJson);
            ComponentTemplate comptemp = importTemplateFromJSON(submittedJson, false, processUpgradeType);

            result = toJSON(comptemp, JSONOutputType.BASIC);
            result.put("status", "ok");
        }
        catch (Exception e) {
            handleImportError(result, e);
        }

        return "<textarea>" + result + "</textarea>";
    }

    /**
     * Looks the process up by name within the given template and creates an empty one with that
     * name when none exists, so an upgrade updates matching processes in place.
     */
    private ComponentProcess getOrCreateProcess(JSONObject submittedJson,
            ComponentTemplate template, boolean isUpgrade) throws Exception {

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");

        ComponentProcess componentProcess = getComponentProcessFactory().getComponentProcessForName(template, name);

        if (componentProcess == null) {
            componentProcess = getComponentProcessFactory().createComponentProcess(template, name);
        }

        return componentProcess;
    }

    private void updateProcessFromJson(JSONObject submittedJson,
            ComponentProcess componentProcess, boolean isUpgrade) throws Exception {
        ComponentProcessResource.getInstance().updateProcessFromJson(submittedJson, componentProcess,
                isUpgrade);
    }

    /**
     * Requires the Manage Properties permission only when definitions are actually supplied. For
     * example, an empty array needs no permission but a single definition does.
     */
    private void importPropertyDefs(PropSheetDef sheetDef, JSONArray propDefJson, boolean isUpgrade, ComponentTemplate template)
            throws JSONException {
        if (propDefJson != null && propDefJson.length() != 0) {
            template.assertAction("Manage Properties");
        }

        PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefJson, isUpgrade);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveComponentTemplate(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String componentTypeName = JSONUtilities.getStringFromJsonObject(submittedJson, "componentType");
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");

        // An empty or missing value means 0, and "2" becomes 2. Non-numeric text makes
        // Integer.parseInt throw NumberFormatException before anything is saved.
        String ignoreQualifiersString = JSONUtilities.getStringFromJsonObject(submittedJson, "ignoreQualifiers");
        int ignoreQualifiers = 0;
        if (!StringUtil.isEmpty(ignoreQualifiersString)) {
            ignoreQualifiers = Integer.parseInt(ignoreQualifiersString);
        }

        UUID sourceConfigPluginId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "sourceConfigPlugin");
        SourceConfigPlugin sourceConfigPlugin = null;
        SourceConfigPluginFactory scPluginFactory = getSourceConfigPluginFactory();
        // The plugin is looked up by id first. The name is tried only when no id was given or the
        // id matched no plugin.
        if (sourceConfigPluginId != null) {
            sourceConfigPlugin = scPluginFactory.getLatestPluginForId(sourceConfigPluginId);
        }
        if (sourceConfigPlugin == null) {
            String sourceConfigPluginName =
                    JSONUtilities.getStringFromJsonObject(submittedJson, "sourceConfigPluginName");
            if (sourceConfigPluginName != null) {
                sourceConfigPlugin = scPluginFactory.getLatestPluginForName(sourceConfigPluginName);
            }
        }
        Map<String, String> sourceConfigProperties = new HashMap<String, String>();
        // Request properties are keyed by the plugin sheet name and the property name, for example
        // "scm/url". They are stored under the bare property name, "url". Properties the request
        // leaves out are not included in the map passed to setSourceConfigPlugin.
        if (sourceConfigPlugin != null) {
            PropSheetDef componentPropSheetDef = sourceConfigPlugin.getComponentPropSheetDef();
            PropSheetDef sourceConfigPropSheetDef = componentPropSheetDef;
            JSONObject submittedProperties =
                    JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
            for (PropDef propDef : sourceConfigPropSheetDef.getPropDefList()) {
                String propName = sourceConfigPropSheetDef.getName() + "/" + propDef.getName();
                if (submittedProperties.has(propName)) {
                    String propValue = submittedProperties.getString(propName);
                    sourceConfigProperties.put(propDef.getName(), propValue);
                }
            }
        }

        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        ComponentTemplate componentTemplate = null;
        // For a new template, the team mappings are attached to the security resource before the
        // template is created on it.
        if (existingId == null) {
            SecurityResource resource = getDeployConfigFactory().createResourceForSecured(ComponentTemplate.class, name);
            createTeamMappings(resource, teamMappings);
            componentTemplate = getComponentTemplateFactory().createComponentTemplate(name, resource);
        }
        else {
            componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(existingId);
            // On edit, each changed basic field is checked against the Edit Basic Settings
            // permission before anything is modified, so a refused check leaves the template
            // unchanged.
            componentTemplate.assertFieldChange(componentTemplate.getName(), name, "Edit Basic Settings");
            componentTemplate.assertFieldChange(componentTemplate.getDescription(), description, "Edit Basic Settings");
            componentTemplate.assertFieldChange(componentTemplate.getSourceConfigPlugin(),
                                                sourceConfigPlugin,
                                                "Edit Basic Settings");
            componentTemplate.setName(name);
            saveTeamMappings(componentTemplate, teamMappings);
        }
        componentTemplate.setDescription(description);

        if (componentTypeName == null) {
            componentTypeName = ComponentType.STANDARD.toString();
        }

        // Same rules as the import: a missing type means STANDARD, and an unknown name makes
        // Enum.valueOf throw.
        componentTemplate.setComponentType(ComponentType.valueOf(componentTypeName));
        componentTemplate.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);
        componentTemplate.setIgnoreQualifiers(ignoreQualifiers);

        JSONObject result = toJSON(componentTemplate, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
        return result;
    }

    @GET
    @Path("/{componentTemplateId}/pasteProcess/{copyComponentProcessId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject pasteComponentProcess(@PathParam("componentTemplateId") UUID componentTemplateId,
            @PathParam("copyComponentProcessId") UUID copyComponentProcessId) throws Exception {
        // The source process is found by its own id alone. validateCopy runs before the copy is
        // created, so a refused copy leaves the target template untouched.
        ComponentTemplate componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId);
        ComponentProcess copyComponentProcess = 
                getComponentProcessFactory().getComponentProcessForId(copyComponentProcessId);

        copyComponentProcess.validateCopy();
        
        ComponentProcess newProcess = getComponentProcessFactory().createComponentProcess(componentTemplate,
                copyComponentProcess);

        return ComponentProcessResource.getInstance().toJSON(newProcess);
    }

    @DELETE
    @Path("{componentTemplateId}")
    public void deleteComponentTemplate(@PathParam("componentTemplateId") UUID componentTemplateId) {
        // Deletion happens only when no component, active or not, uses the template. Otherwise the
        // error names up to three users of the template.
        ComponentTemplate componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId);

        // Cannot delete a component template with components using it
        List<Component> componentsUsingTemplate =
                DeployConfigFactory.getInstance().getAllComponentsForTemplate(componentTemplate);
        int numComponentsUsingTemplate = componentsUsingTemplate.size();

        if (numComponentsUsingTemplate == 0) {
            componentTemplate.delete();
            return;
        }

        if (numComponentsUsingTemplate == 1) {
            Component component = componentsUsingTemplate.get(0);
            throw new TranslatableException("Cannot delete component template %s because the following component inherits from it: %s",
                    componentTemplate.getName(), component.getName());
        }

        if (numComponentsUsingTemplate == 2)  {
            Component component1 = componentsUsingTemplate.get(0);
            Component component2 = componentsUsingTemplate.get(1);
            throw new TranslatableException("Cannot delete component template %s because the following components inherit from it: %s, %s",
                    componentTemplate.getName(), component1.getName(), component2.getName());
        }

        if (numComponentsUsingTemplate == 3) {
            Component component1 = componentsUsingTemplate.get(0);
            Component component2 = componentsUsingTemplate.get(1);
            Component component3 = componentsUsingTemplate.get(2);
            throw new TranslatableException("Cannot delete component template %s because the following components inherit from it: %s, %s, %s",
                    componentTemplate.getName(), component1.getName(), component2.getName(), component3.getName());
        }

        else {
            Component component1 = componentsUsingTemplate.get(0);
            Component component2 = componentsUsingTemplate.get(1);
            Component component3 = componentsUsingTemplate.get(2);
            throw new TranslatableException("Cannot delete component template %s because the following components inherit from it: %s, %s, %s. Other components have been excluded.",
                    componentTemplate.getName(), component1.getName(), component2.getName(), component3.getName());
        }
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        ComponentTemplate componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(id);
        return componentTemplate;
    }

    /**
     * The factory getters below look up the factory on every call and cache nothing in fields.
     */
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }

    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }
}
