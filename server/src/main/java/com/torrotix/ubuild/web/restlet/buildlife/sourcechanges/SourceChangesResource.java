/*
 * Handles uploads and reads of a build life's source changes over REST. A POST, accepted only from
 * users for which isAdmin or isUBuild holds, parses the uploaded change-log XML with
 * SourceChangesContentHandler, stores the build life, writes the handler's three row lists into
 * the SOURCE_CHANGE, FILE_CHANGE and CHANGE_SET_PROPERTY fact tables, clears the handler and
 * commits the unit of work. A GET restores the build life and returns it wrapped in a
 * SourceChangesSaxRepresentation. Both methods turn any exception into a 500 status with the
 * exception message.
 */
package com.torrotix.ubuild.web.restlet.buildlife.sourcechanges;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SourceChangesResource
extends UBuildServerResource {

    private static Logger log = Logger.getLogger(SourceChangesResource.class);
    
    @Post
    public Representation postChanges(Representation input) 
    throws Exception {
        // The id is a request attribute; a non-numeric value fails in Long.valueOf and is answered
        // like any other error below.
        String buildLifeId = getRequestAttribute("buildLifeId");
        try {
            UBuildUser user = UnitOfWork.getCurrent().getUser();
            // The permission check runs before anything is restored or parsed.
            if (!user.isAdmin() && !user.isUBuild()) {
                throw new Exception(
                        TranslateMessage.translate("SourceChangesUserBuildLifePermissionsException") 
                );
            }
            
            BuildLife buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
            
            SourceChangesContentHandler handler = new SourceChangesContentHandler(buildLife);
            
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // External general and parameter entities and external DTD loading are switched off,
            // so the parser fetches no outside resources the upload names.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            // Parsing can already commit new repository users through the handler, ahead of the
            // commit at the end of this method.
            reader.parse(new InputSource(input.getStream()));
            
            buildLife.store();
            
            FactTableFactory factTableFactory = UReportConfiguration.getInstance().getFactTableFactory();
            
            ValuesList sourceChangesValuesList = handler.getSourceChangeValuesList();
            ValuesList changesValuesList = handler.getChangeValuesList();
            ValuesList propertyValuesList = handler.getPropertyValuesList();
            // Fact rows are written only when at least one change set was parsed; the file and
            // property tables are then written even if their lists are empty, which
            // debug_printValuesList reports with a warning.
            if (sourceChangesValuesList != null && !sourceChangesValuesList.isEmpty()) {
                FactTable sourceChangeFactTable = factTableFactory.getFactTable("SOURCE_CHANGE");
                
                debug_printValuesList(sourceChangesValuesList);
                
                sourceChangeFactTable.createFacts(sourceChangesValuesList);
                
                FactTable changeFactTable = factTableFactory.getFactTable("FILE_CHANGE");
                
                debug_printValuesList(changesValuesList);
                
                changeFactTable.createFacts(changesValuesList);
                
                FactTable propertyFactTable = factTableFactory.getFactTable("CHANGE_SET_PROPERTY");
                
                debug_printValuesList(propertyValuesList);
                
                propertyFactTable.createFacts(propertyValuesList);
            }
            
            // cleanup the handler state
            handler.clearState();
            
            // One commit covers the stored build life and the created facts; if anything earlier
            // throws, the catch below answers without committing.
            UnitOfWork.getCurrent().commit();
            
            return new StringRepresentation(
                    TranslateMessage.translate("SourceChangesUploadedSuccessfully")
            );
        }
        catch (Exception e) {
            // Any failure, the permission refusal included, is answered with status 500, the
            // exception message as status reason and a translated body quoting it.
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            
            log.error("Error POSTing Source Changes Log", e);
            return new StringRepresentation(
                    TranslateMessage.translate("ErrorOccurredWithMessage", e.getMessage()));
        }
    }
    
    @Get
    public Representation getChanges() {
        String buildLifeId = getRequestAttribute("buildLifeId");
        BuildLife buildLife = null;
        try {
            buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
            // Restore failures, including a non-numeric id, come back as status 500 with an XML
            // exception body rather than as a thrown exception.
            return new SourceChangesSaxRepresentation(buildLife);
        }
        catch (Exception e) {
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            return new ExceptionSaxRepresentation(e);
        }
    }
    
    /**
     * Warns whenever a list is null or empty; only with debug logging enabled does it print each
     * row, numbering non-null rows from 1 and listing every key and value.
     */
    private void debug_printValuesList(ValuesList valuesList) {
        if (valuesList == null || valuesList.isEmpty()) {
            log.warn("No Reporting Values submitted.");
        }
        
        if (log.isDebugEnabled() && valuesList != null) {
            log.debug("");
            log.debug("Printing out valuesList:");
            int i = 0;
            for (Values v : valuesList) {
                if (v != null) {
                    i++;
                    log.debug("    Values[" + i + "]");
                    for (Map.Entry<String, String> e : v.entrySet()) {
                        if (e != null) {
                            if (e.getKey() == null) {
                                log.debug("Key was null.");
                            }
                            log.debug("        " + e.getKey() + ": " + e.getValue());
                        }
                        else {
                            log.debug("Map entry was null.");
                        }
                    }
                }
                else {
                    log.debug("Value was null!");
                }
            }
            log.debug("");
        }
    }

}
