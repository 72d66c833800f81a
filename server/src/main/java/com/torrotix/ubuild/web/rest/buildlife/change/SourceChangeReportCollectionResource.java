/*
 * Reports the source changes recorded on a build life: the GET handler pulls the change set out of
 * each SourceChange in the build life's array and renders the collected list as a JSON array with
 * CommitReportJSONRenderer.
 */
package com.torrotix.ubuild.web.rest.buildlife.change;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;
import com.torrotix.ubuild.web.rest.reports.commit.CommitReportJSONRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

public class SourceChangeReportCollectionResource {
    private final BuildLife buildLife;

    public SourceChangeReportCollectionResource(BuildLife buildLife) {
        this.buildLife = buildLife;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReports() throws Exception {
        SourceChange[] reports = buildLife.getChangeSetArray();
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
        // The list keeps the array's order, one change set per entry, so an empty array produces
        // an empty JSON array.
        for (int i = 0; i < reports.length; i++) {
            changeSets.add(reports[i].getChangeSet());
        }
        JSONArray json = new CommitReportJSONRenderer().toChangeSetsJSON(changeSets);
        return Response.ok().entity(json).build();
    }
}
