/*
 * Turns an uploaded change-log XML document, delivered as SAX events, into three lists of
 * reporting rows: one source-change row per change set, one file-change row per changed file, and
 * one row per change-set property. startElement resets per-element state and a fresh text buffer,
 * characters fills that buffer, and endElement copies the buffered text into the field named by
 * the closing tag. Closing a change-set element resolves its repository, source configuration and
 * committer, then builds all rows for that set from the collected fields. Repository users are
 * cached per repository across change sets and are created and committed on first sight. Callers
 * read the lists through the getters after parsing and must use them before clearState, which
 * empties them.
 */
package com.torrotix.ubuild.web.restlet.buildlife.sourcechanges;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;
import com.torrotix.ubuild.domain.repository.RepositoryUser;
import com.torrotix.ubuild.domain.repository.RepositoryUserFactory;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;
import com.torrotix.ubuild.services.repositoryusers.RepositoryUsersService;
import com.torrotix.ubuild.web.restlet.AbstractDefaultHandler;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * All fields are mutable state of one parse, so an instance must not be shared between concurrent
 * parses.
 */
public class SourceChangesContentHandler 
extends AbstractDefaultHandler {

    private static final Logger log = Logger.getLogger(SourceChangesContentHandler.class);
    /**
     * Used as the committer name when a change set has no user element or an empty one, so all
     * such commits map to one repository user per repository.
     */
    public static final String UNKNOWN_REPO_USERNAME = "[unknown]";
    
    static final String SOURCE_CHANGE_TABLE_NAME = "SOURCE_CHANGE";
    static final String CHANGE_TABLE_NAME = "CHANGE";
    
    private final BuildLife buildLife;
    
    /**
     * Files and properties of the change set being parsed; both are replaced at each change-set
     * start tag and are null before the first one.
     */
    private List<Values> changeList;
    private Properties changeProperties;
    
    /**
     * Repository users keyed by repository id, then by user name; it lives as long as the handler,
     * so a committer seen in several change sets is looked up or created only once.
     */
    private final Map<Long, Map<String, RepositoryUser>> repoUserMap;
    
    // rep values lists 
    private ValuesList sourceChangeValuesList = new ValuesList();
    /**
     * Rows accumulate across all change sets of the upload: the source-change list gets one row
     * per change set, this list one row per file of change sets not yet known to reporting, and
     * the property list one row per property with a non-null value.
     */
    private ValuesList changeValuesList = new ValuesList();
    private ValuesList propertyValuesList = new ValuesList();
    private Values sourceChangeValues;
    private Values changeSetValues;
    
    /**
     * Each start tag pushes its name and each end tag pops it, so the stack mirrors the current
     * element nesting.
     */
    private final Stack<String> tagNameStack = new Stack<String>();
    /**
     * Change dates must match this pattern: date, time with seconds and a fractional part, then a
     * time zone. SimpleDateFormat keeps state while parsing, which is one more reason a handler
     * serves one parse at a time.
     */
    private final DateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S Z");
    
    /**
     * Replaced at every start tag, so at the end tag of an element without child elements it holds
     * exactly that element's text.
     */
    private StringBuilder sb;
    
    private String repositoryIdStr;
    private String repositoryType;
    private String sourceConfigIdStr;
    private String changeId;
    private String changeUser;
    private String changeModule;
    private String changeBranch;
    private String changeDateStr;
    private String changeComment;
    
    private String fileChangeType;
    private String fileRevNumber;
    private String filePath;
    
    private String propName;
    private String propValue;
    
    public SourceChangesContentHandler(BuildLife buildLife) {
        this.buildLife = buildLife;
        repoUserMap = new HashMap<Long, Map<String, RepositoryUser>>();
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String ns, String localName, String qName, Attributes attributes)
        throws SAXException {
        
        // The change-log root needs no state; only change-set, file and property starts reset
        // fields, while every tag, including the root, is still pushed and gets a fresh buffer
        // below.
        if (!"change-log".equals(qName)) {
            if ("change-set".equals(qName)) {
                // All per-change-set fields are cleared so that an element missing from this
                // change set cannot inherit the previous set's value.
                repositoryIdStr = null;
                repositoryType = null;
                sourceConfigIdStr = null;
                
                changeId = null;
                changeUser = null;
                changeModule = null;
                changeBranch = null;
                changeDateStr = null;
                changeComment = null;
                
                fileChangeType = null;
                fileRevNumber = null;
                filePath = null;
                
                changeList = new ArrayList<Values>();
                changeProperties = new Properties();
            }
            else if ("file".equals(qName)) {
               filePath = null;
               
               // Change type and revision come from attributes of the file element, while its path
               // is its text content, read at the end tag.
               fileChangeType = attributes.getValue("change-type");
               String revNumStr = attributes.getValue("revision-number");
               fileRevNumber = revNumStr;
            }
            else if ("property".equals(qName)) {
                // Cleared so a property lacking a name or value element cannot reuse the previous
                // property's.
                propName = null;
                propValue = null;
            }
        }
        
        tagNameStack.push(qName);
        sb = new StringBuilder();
    }
    
    
    /**
     * Returns the repository user for a name by trying the per-repository cache, then the store,
     * and finally creating one. A new user is stored and the current unit of work committed at
     * once, so it is persisted before the caller's own commit. Whichever step finds the user, it
     * is put into the cache so later change sets skip the lookup.
     */
    protected RepositoryUser getOrCreateRepositoryUser(Repository repository, String username) 
    throws PersistenceException {
    
        Map<String, RepositoryUser> userMap = repoUserMap.get(repository.getId());
        if (userMap == null) {
            // The repository id is the cache key, so distinct Repository objects with the same id
            // share one name map.
            userMap = new HashMap<String, RepositoryUser>(); 
            repoUserMap.put(repository.getId(), userMap);
        }
        
        RepositoryUser user = userMap.get(username);
        if (user == null) {
            user = RepositoryUserFactory.getInstance().restoreForRepositoryAndName(repository,
                    username);
        }
        
        if (user == null) {
            user = new RepositoryUser();
            user.setName(username);
            user.setRepository(repository);
            user.store();
            
            // persist the new user right away
            UnitOfWork.getCurrent().commit();
        }
        
        // ensure it is in the map
        userMap.put(username, user);
        
        return user;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        tagNameStack.pop();
        
        if ("change-set".equals(qName)) {
            // build the change set
            Date changeDateTime = null;
            try {
                // Any exception from parsing, including the one a change set without a date
                // element produces, becomes a SAXException that aborts the parse and quotes the
                // offending text.
                changeDateTime = dtf.parse(changeDateStr);
            }
            catch (Exception e) {
                throw new SAXException(
                        TranslateMessage.translate("DateParsingValueException", changeDateStr), e);
            }
            
            // The repository-id element is required and must be numeric; Long.valueOf rejects
            // anything else with a NumberFormatException rather than a SAXException.
            Long repositoryId = Long.valueOf(repositoryIdStr);
            Repository repository = null;
            try {
                repository = RepositoryFactory.getInstance().restore(repositoryId);
            }
            catch (PersistenceException e) {
                throw new SAXException(
                        TranslateMessage.translate("RepositoryRestorationForException", repositoryIdStr), e);
            }
            
            Long sourceConfigId = null;
            SourceConfig sourceConfig = null;
            // The source-config-id element is optional; when it is absent or empty the
            // configuration is taken from the build profile below.
            if (!StringUtil.isEmpty(sourceConfigIdStr)) {
                sourceConfigId = Long.valueOf(sourceConfigIdStr);
                sourceConfig = null;
                try {
                    sourceConfig = SourceConfigFactory.getInstance().restore(sourceConfigId);
                }
                catch (PersistenceException e) {
                    throw new SAXException(
                            TranslateMessage.translate("SourceConfigRestorationForException", sourceConfigIdStr), e);
                }
            }
            
            // Also reached if restore yields null. The fallback requires the profile to have
            // exactly one source configuration: more than one is ambiguous and rejected, otherwise
            // its first entry is used.
            if (sourceConfig == null) {
                BuildProfile profile = buildLife.getProfile();
                List<SourceConfig> sourceConfigs = profile.getSourceConfigs();
                if (sourceConfigs.size() > 1) {
                    throw new SAXException(
                      TranslateMessage.translate("SourceConfigConfusionException") 	
                    );
                }
                
                sourceConfig = sourceConfigs.get(0);
            }
            
            // Example: an empty user element yields "" here and is reported as "[unknown]", the
            // same as a missing user element.
            String username = changeUser;
            if (username == null || username.length() == 0) {
                // allow this to be null for the commit author which 
                // means 'UNKNOWN'.
                username = UNKNOWN_REPO_USERNAME;
            }
            
            RepositoryUser user = null;
            try {
                user = getOrCreateRepositoryUser(repository, username);
            }
            catch (PersistenceException e) {
                // The message quotes the raw user text, which may be null or empty, not the
                // substituted name.
                throw new SAXException(
                        TranslateMessage.translate("CommitterDeterminationException", changeUser), e);
            }
            
            // Workflow, project and templates come from the build life receiving the upload, so
            // every change set in one upload shares these values.
            Workflow buildProcess = buildLife.getOriginatingWorkflow().getWorkflow();
            WorkflowTemplate processTemplate = buildProcess.getTemplate();
            Project project = buildLife.getProject();
            ProjectTemplate projectTemplate = project.getTemplate();
            
            Calendar changeCalendarDate = Calendar.getInstance();
            changeCalendarDate.setTime(changeDateTime);
    
            ReportingValuesHelper helper = new ReportingValuesHelper();
            
            // Change set ids are scoped by source configuration: configuration 12 with SCM id
            // "a1b2" gives "12.a1b2". An empty id element gives "12." and is kept; only a missing
            // id element gets a random UUID, so a re-upload of such a set gets a different id each
            // time.
            String changeSetId = sourceConfig.getId().toString() + ".";
            if (changeId != null) {
                changeSetId += changeId;
            }
            else {
                // no SCM id, so use a random one
                changeSetId += UUID.randomUUID().toString();
            }
            
            // Set the Change Set Values 
            changeSetValues = new Values();
            changeSetValues.put("CHANGE_SET.CHANGE_SET_ID", changeSetId);
            changeSetValues.put("CHANGE_SET.CHANGE_COMMENT", changeComment);
            changeSetValues.put("CHANGE_SET.REPO_USER.REPO_USER_ID", user.getId().toString());
            changeSetValues.put("CHANGE_SET.REPO_USER.REPO_USER_NAME", user.getName());
            changeSetValues.put("CHANGE_SET.SOURCE_CONFIG.REPOSITORY.REPO_ID", repository.getId().toString());
            changeSetValues.put("CHANGE_SET.SOURCE_CONFIG.REPOSITORY.REPO_NAME", repository.getName());
            changeSetValues.put("CHANGE_SET.SOURCE_CONFIG.REPOSITORY.REPO_TYPE", repositoryType);
            changeSetValues.put("CHANGE_SET.REPO_USER.REPOSITORY.REPO_ID", repository.getId().toString());
            changeSetValues.put("CHANGE_SET.REPO_USER.REPOSITORY.REPO_NAME", repository.getName());
            changeSetValues.put("CHANGE_SET.REPO_USER.REPOSITORY.REPO_TYPE", repositoryType);
            changeSetValues.put("CHANGE_SET.SCM_ID", changeId);
            changeSetValues.put("CHANGE_SET.CHANGE_BRANCH", changeBranch);
            changeSetValues.put("CHANGE_SET.CHANGE_MODULE", changeModule);
            // Counts the file rows parsed for this set, including those dropped below when the set
            // already exists in reporting.
            changeSetValues.put("CHANGE_SET.CHANGED_FILES", String.valueOf(changeList.size()));
            changeSetValues.put("CHANGE_SET.SOURCE_CONFIG.SOURCE_CONFIG_ID", sourceConfig.getId().toString());
            changeSetValues.put("CHANGE_SET.SOURCE_CONFIG.SOURCE_CONFIG_NAME", sourceConfig.getName());
            helper.addDateToValues(changeSetValues, changeCalendarDate, "CHANGE_SET.CHANGE_DATE");
            helper.addTimeToValues(changeSetValues, changeCalendarDate, "CHANGE_SET.CHANGE_TIME");
            
            sourceChangeValues = new Values();
            sourceChangeValues.put("BUILD_LIFE.BUILD_LIFE_ID", buildLife.getId().toString());
            sourceChangeValues.put("BUILD_LIFE.BUILD_PROCESS.PROCESS_ID", buildProcess.getId().toString());
            sourceChangeValues.put("BUILD_LIFE.BUILD_PROCESS.PROCESS_NAME", buildProcess.getName());
            sourceChangeValues.put("BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_TEMPLATE.TEMPLATE_ID",
    				projectTemplate.getId().toString());
    		sourceChangeValues.put("BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_TEMPLATE.TEMPLATE_NAME",
    				projectTemplate.getName());
            sourceChangeValues.put("BUILD_LIFE.BUILD_PROCESS.PROCESS_TEMPLATE.TEMPLATE_ID", 
                				processTemplate.getId().toString());
    		sourceChangeValues.put("BUILD_LIFE.BUILD_PROCESS.PROCESS_TEMPLATE.TEMPLATE_NAME", 
                				processTemplate.getName());
    		sourceChangeValues.put("BUILD_LIFE.BUILD_PROCESS.PROCESS_TEMPLATE.PROCESS_TYPE",
    						buildProcess.isOriginating() ? "Build" : "Secondary");
    		sourceChangeValues.put("BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID", project.getId().toString());
    		sourceChangeValues.put("BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_NAME", project.getName());
    		// The build life date and time columns are filled from the change date, the same
    		// calendar used for the change set columns.
    		helper.addDateToValues(sourceChangeValues, changeCalendarDate, "BUILD_LIFE.CREATE_DATE");
    		helper.addTimeToValues(sourceChangeValues, changeCalendarDate, "BUILD_LIFE.CREATE_TIME");
            
    		sourceChangeValues.putAll(changeSetValues);
    		
    		// inject the change set info into the change list
    		if (!SourceChangeReportingFactory.getInstance().doesChangeSetExist(changeSetId)) {
    		    for (Values changeVal : changeList) {
    		        changeVal.putAll(changeSetValues);
    		    }
    		    changeValuesList.addAll(changeList);
    		}
    		
    		// set up the change set props into the prop values list
    		Enumeration<?> propNames = changeProperties.propertyNames();
    		Values propVal = null;
    		while (propNames.hasMoreElements()) {
        		String propName = (String) propNames.nextElement();
        		String propValue = (String) changeProperties.get(propName);
    		    if (propValue != null) {
    		        propVal = new Values();
    		        propVal.put("PROP_NAME", propName);
    		        propVal.put("PROP_VALUE", propValue);
    		        propVal.putAll(changeSetValues);
    		        propertyValuesList.add(propVal);
    		    }
        	}
    		
    		// ensure the users for the repository.
    		RepositoryUsersService service = RepositoryUsersService.getInstance();
    		// The committer is registered with the repository users service together with this
    		// change's date.
    		Map<String, Date> user2date = new HashMap<String, Date>();
    		user2date.put(user.getName(), changeDateTime);
    		service.addUsers(repository, user2date);
    		
    		sourceChangeValuesList.add(sourceChangeValues);
        }
        else if ("file".equals(qName)) {
            // The buffer was reset at the file start tag, so this is the element's text, provided
            // file has no child elements; it joins the attributes read at the start tag in one row
            // for the current change set.
            filePath = sb.toString();
            
            Values changeValues = new Values();
            changeValues.put("CHANGE_PATH", filePath);
            changeValues.put("CHANGE_TYPE", fileChangeType);
            changeValues.put("REVISION_NUMBER", fileRevNumber);
            changeList.add(changeValues);
        }
        else if ("property".equals(qName)) {
            // Properties rejects a null name or value with a NullPointerException, so each
            // property element needs both a name and a value element.
            changeProperties.setProperty(propName, propValue);
        }
        else if ("repository-id".equals(qName)) {
            // Leaf elements are matched by tag name alone, whatever their parent; each stores its
            // buffered text, so a repeated element keeps its last value and an element left out of
            // a change set stays null after the reset at the change-set start.
            repositoryIdStr = sb.toString();
        }
        else if ("repository-type".equals(qName)) {
            repositoryType = sb.toString();
        }
        else if ("source-config-id".equals(qName)) {
            sourceConfigIdStr = sb.toString();
        }
        else if ("id".equals(qName)) {
            changeId = sb.toString();
        }
        else if ("user".equals(qName)) {
            changeUser = sb.toString();
        }
        else if ("module".equals(qName)) {
            changeModule = sb.toString();
        }
        else if ("branch".equals(qName)) {
            changeBranch = sb.toString();
        }
        else if ("date".equals(qName)) {
            changeDateStr = sb.toString();
        }
        else if ("comment".equals(qName)) {
            changeComment = sb.toString();
        }
        else if ("name".equals(qName)) {
            // name and value are read for properties, but a name or value element under any other
            // parent also overwrites these fields.
            propName = sb.toString();
        }
        else if ("value".equals(qName)) {
            propValue = sb.toString();
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        // A parser may deliver one element's text in several chunks, so chunks are appended rather
        // than assigned.
        sb.append(chars, start, length);
    }
    
    /**
     * @return the sourceChangeValuesList
     */
    public ValuesList getSourceChangeValuesList() {
        // The getters return the live lists, which clearState empties in place, so callers must
        // use or copy them first.
        return sourceChangeValuesList;
    }
    
    /**
     * @return the changeValuesList
     */
    public ValuesList getChangeValuesList() {
        return changeValuesList;
    }
    
    /**
     * @return the propertyValuesList
     */
    public ValuesList getPropertyValuesList() {
        return propertyValuesList;
    }
    
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.web.restlet.AbstractDefaultHandler#clearState()
     */
    @Override
    public void clearState() {
        // Resets the handler for another parse: the result lists and the repository user cache are
        // emptied in place, and per-change-set fields return to null.
        changeList = null;
        changeProperties = null;
        sourceChangeValuesList.clear();
        changeValuesList.clear();
        propertyValuesList.clear();
        repoUserMap.clear();
        
        sourceChangeValues = null;
        changeSetValues = null;
        tagNameStack.clear();
        sb = null;
        
        repositoryIdStr = null;
        repositoryType = null;
        sourceConfigIdStr = null;
        changeId = null;
        changeUser = null;
        changeModule = null;
        changeBranch = null;
        changeDateStr = null;
        changeComment = null;
        
        fileChangeType = null;
        fileRevNumber = null;
        filePath = null;
        
        propName = null;
        propValue = null;
    }
}
