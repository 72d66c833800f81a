/*
 * Compares two analytic reports file by file and produces one view for each file whose finding
 * count differs or which appears only in the newer report. getDeltas groups both reports' findings
 * by file path, then scans the older map and the newer map in turn. Each view keeps both finding
 * collections so that getFindingsChange can compute newer minus older, treating an absent side as
 * zero.
 */
package com.torrotix.ubuild.reporting.analytic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SourceAnalyticFileDeltaView {

    private final Collection<SourceAnalyticFinding> findings;
    private final Collection<SourceAnalyticFinding> originalFindings;
    private final String filePath;

    public static SourceAnalyticFileDeltaView[] getDeltas(SourceAnalyticReport originalReport,
                                                          SourceAnalyticReport report) {
        
        List<SourceAnalyticFileDeltaView> viewList = new ArrayList<SourceAnalyticFileDeltaView>();
        Map<String, Collection<SourceAnalyticFinding>> originalMap = originalReport.getFindingsByFile();
        Map<String, Collection<SourceAnalyticFinding>> map = report.getFindingsByFile();

        // loop over the entire report
        for (String filePath : originalMap.keySet()) {
            Collection<SourceAnalyticFinding> originalFindings = originalMap.get(filePath);
            Collection<SourceAnalyticFinding> findings = map.get(filePath);
            // Only sizes are compared, so a file whose findings changed but kept the same count
            // produces no view; a file missing from the newer report counts as zero and is kept.
            if (getCollectionCount(originalFindings) != getCollectionCount(findings)) {
                // snapshot the original count
                SourceAnalyticFileDeltaView view = new SourceAnalyticFileDeltaView(filePath,
                        originalFindings, findings);
                viewList.add(view);
            }
        }

        // catch the additions
        for (String filePath : map.keySet()) {
            Collection<SourceAnalyticFinding> originalFindings = originalMap.get(filePath);
            Collection<SourceAnalyticFinding> findings = map.get(filePath);
            // Files already in the older map were handled above, so this picks up only paths new
            // in the newer report, and no path is ever added twice.
            if (originalFindings == null) {
                // snapshot the original count
                SourceAnalyticFileDeltaView view = new SourceAnalyticFileDeltaView(filePath,
                        originalFindings, findings);
                viewList.add(view);
            }
        }
        
        return viewList.toArray(new SourceAnalyticFileDeltaView[viewList.size()]);
    }
    
    /**
     * Null-tolerant size used both by the comparison in getDeltas and by getFindingsChange.
     */
    protected static int getCollectionCount(Collection array) {
    	return (array == null) ? 0 : array.size();
    }

    public SourceAnalyticFileDeltaView(String filePath,
                                       Collection<SourceAnalyticFinding> originalFindings,
                                       Collection<SourceAnalyticFinding> findings) {
        this.filePath = filePath;
        this.originalFindings = originalFindings;
        this.findings = findings;
    }

    /**
     * For example, 2 older findings and 5 newer ones give +3, and a file present only in the older
     * report with 4 findings gives -4.
     */
    public int getFindingsChange() {
        return getCollectionCount(findings) - getCollectionCount(originalFindings);
    }

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @return the originalFindings
     */
    public Collection<SourceAnalyticFinding> getOriginalFindings() {
        return originalFindings;
    }

    /**
     * @return the findings
     */
    public Collection<SourceAnalyticFinding> getFindings() {
        return findings;
    }
}
