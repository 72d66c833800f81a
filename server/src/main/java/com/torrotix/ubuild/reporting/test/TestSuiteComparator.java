/*
 * Orders test suites by their ratio of successes to tests, compared with ObjectUtil.compare, then
 * by name ignoring case. A null suite sorts before any non-null one.
 */
package com.torrotix.ubuild.reporting.test;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;

import java.util.Comparator;

public class TestSuiteComparator implements Comparator<TestSuite> {

    @Override
    public int compare(TestSuite ts1, TestSuite ts2) {
        if (ts1 == ts2) {
            return 0;
        }
        else if (ts1 == null) {
            return -1;
        }
        else if (ts2 == null) {
            return 1;
        }
        
        // The ratio is computed in double arithmetic, so 3 successes of 4 tests gives 0.75 rather
        // than integer 0.
        double ts1SuccessPercent = (double) ts1.getNumberOfSuccesses() /
                (double) ts1.getNumberOfTests();
        double ts2SuccessPercent = (double) ts2.getNumberOfSuccesses() /
                (double) ts2.getNumberOfTests();
        int result = ObjectUtil.compare(ts1SuccessPercent, ts2SuccessPercent);
        if (result == 0) {
            // This runs only on equal ratios, so suites of equal ratio stay in a stable name
            // order.
            result = StringUtil.compareIgnoreCase(ts1.getName(), ts2.getName());
        }
        
        return result;
    }
    
}
