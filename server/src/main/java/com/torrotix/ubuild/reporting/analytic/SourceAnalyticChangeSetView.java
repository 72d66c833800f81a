/*
 * Package-private wrapper that keeps a ChangeSet; its constructor also accepts two analytic
 * reports but stores neither of them.
 */
package com.torrotix.ubuild.reporting.analytic;

import com.torrotix.ubuild.reporting.sourcechange.Change;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;

import java.util.List;

class SourceAnalyticChangeSetView {

    private final ChangeSet changeSet;

    SourceAnalyticChangeSetView(ChangeSet changeSet, 
                                SourceAnalyticReport affectedReport, 
                                SourceAnalyticReport originalReport) {
        this.changeSet = changeSet;
        
        // The change list is fetched from the shared SourceChangeReportingFactory instance on
        // every construction, so building many views means one lookup each.
        List<Change> changes = SourceChangeReportingFactory.getInstance().getChangesForChangeSet(changeSet);
        for (Change change : changes) {
            String path = change.getChangePath();
            
        }
    }

}
