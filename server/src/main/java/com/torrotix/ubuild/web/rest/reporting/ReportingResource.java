/*
 * Exposes the reporting engine's REST resources under /reporting. Each method is a JAX-RS
 * sub-resource locator: on each request for its path it builds a new resource, wiring in factories
 * taken from UReportConfiguration.getInstance(). The returned object handles the rest of the path.
 * This class keeps no state between calls.
 */
package com.torrotix.ubuild.web.rest.reporting;

import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.web.rest.providers.ReportJSONProvider;
import com.torrotix.ureport.web.rest.resources.DimensionCollectionResource;
import com.torrotix.ureport.web.rest.resources.DimensionResource;
import com.torrotix.ureport.web.rest.resources.FactTableCollectionResource;
import com.torrotix.ureport.web.rest.resources.FactTableResource;
import com.torrotix.ureport.web.rest.resources.QueryResource;
import com.torrotix.ureport.web.rest.resources.ReportCollectionResource;
import com.torrotix.ureport.web.rest.resources.ReportResource;
import com.torrotix.ureport.web.rest.resources.TableAndDimensionCollectionResource;

import javax.ws.rs.Path;

@Path("/reporting")
public class ReportingResource {

    public ReportingResource() {
        
    }
    
    /**
     * Sub-resource for the fact tables in the system.
     */
    @Path("/tables")
    public FactTableCollectionResource tables() {
        // The configuration is fetched on each call, so the factories handed over are whatever
        // getInstance returns at request time.
        UReportConfiguration reportingConfig = UReportConfiguration.getInstance();
        // The collection receives the fact table factory plus a fresh FactTableResource, which
        // serves individual tables.
        FactTableCollectionResource resource = new FactTableCollectionResource(reportingConfig.getFactTableFactory(), 
                new FactTableResource());
        return resource;
    }
    
    /**
     * Sub-resource for the dimensions in the system.
     */
    @Path("/dimensions")
    public DimensionCollectionResource dimensions() {
        UReportConfiguration reportingConfig = UReportConfiguration.getInstance();
        DimensionCollectionResource resource = new DimensionCollectionResource(reportingConfig.getDimensionFactory(), 
                new DimensionResource());
        return resource;
    }

    /**
     * Sub-resource for the fact tables and dimensions in the system.
     */
    @Path("/tablesAndDimensions")
    public TableAndDimensionCollectionResource tablesAndDimensions() {
        UReportConfiguration reportingConfig = UReportConfiguration.getInstance();
        // Takes both factories so that a single resource can list tables and dimensions together.
        TableAndDimensionCollectionResource resource = new TableAndDimensionCollectionResource(
                reportingConfig.getFactTableFactory(), reportingConfig.getDimensionFactory());
        return resource;
    }

    /**
     * Sub-resource for running queries.
     */
    @Path("/query")
    public QueryResource query() {
        // Needs no factories from the configuration, unlike the other locators.
        return new QueryResource();
    }


    /**
     * Sub-resource for the saved reports.
     */
    @Path("/reports")
    public ReportCollectionResource reports() {
        UReportConfiguration reportingConfig = UReportConfiguration.getInstance();
        // The ReportResource here is the one imported from the reporting library, not the one in
        // this server's reports package. The collection and that nested resource receive the same
        // report factory.
        ReportCollectionResource resource = new ReportCollectionResource(reportingConfig.getReportFactory(), 
                new ReportJSONProvider(), new ReportResource(reportingConfig.getReportFactory()));
        return resource;
    }

}
