/*
 * Accepts an XML document through PUT on /import and imports it with XMLImporterExporter. The
 * whole body is read as text, trimmed and parsed to a DOM. The import's ProcessResultException
 * then decides whether the current UnitOfWork is cancelled or committed, and which status is sent
 * back.
 */
package com.torrotix.ubuild.web.rest.util;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;
import com.torrotix.ubuild.exception.ProcessResultException;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.InputStream;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

@Path("/import")
public class ImportResource{

    @PUT
    public Response doImport(InputStream in) throws Exception {
        Response response = null;
        // Surrounding whitespace is trimmed because an XML declaration must come first in the
        // document, or parsing fails.
        String xmlString = IOUtils.toString(in);
        xmlString = xmlString.trim();
        Document xmlDoc = DOMUtils.loadDocument(xmlString);
        XMLImportContext context = XMLImporterExporter.importXML(xmlDoc);
        ProcessResultException pre = context.getResultException();
        // Errors cancel the unit of work and answer 500 with the message. Results without errors
        // commit and answer 202 with the message. With neither, the import commits and echoes the
        // trimmed XML back with 200.
        if (pre.hasError()) {
            UnitOfWork.getCurrent().cancel();
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(pre.getMessage()).build();
        }
        else if (!pre.hasError() && pre.hasResults()) {
            UnitOfWork.getCurrent().commit();
            response = Response.status(Response.Status.ACCEPTED).entity(pre.getMessage()).build();
        }
        else {
            UnitOfWork.getCurrent().commit();
            response = Response.ok().entity(xmlString).build();
        }
        return response;

    }

}
