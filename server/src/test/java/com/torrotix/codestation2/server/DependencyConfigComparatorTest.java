/*
 * Sorts three configs of one project, two from process 1 and one from process 2, with the
 * comparator for the favor-new strategy and checks the order it gives.
 */
package com.torrotix.codestation2.server;

import static org.junit.Assert.assertEquals;

import com.torrotix.ubuild.codestation.DependencyConfig;
import com.torrotix.ubuild.domain.profile.BuildProfile;

import java.util.Arrays;

import org.junit.Test;

/**
 * Orders dependency configs as the server does before resolving conflicts, where the last config
 * of each process wins.
 */
public class DependencyConfigComparatorTest {

    @Test
    public void configsOfTwoProcessesOfOneProjectKeepTheirTimeOrder() {
        DependencyConfig newer = config(1L, 200L);
        DependencyConfig other = config(2L, 50L);
        DependencyConfig older = config(1L, 100L);
        DependencyConfig[] configs = {newer, other, older};

        Arrays.sort(configs, new DependencyConfigComparator(BuildProfile.ConflictStratEnum.FAVOR_NEW));

        // Process 1's configs come first, older at time 100 before newer at 200, then process 2's
        // at time 50: configs group by process before time, since by time alone the 50 would lead.
        assertEquals(Arrays.asList(older, newer, other), Arrays.asList(configs));
    }

    private static DependencyConfig config(Long processId, Long creationTime) {
        DependencyConfig config = new DependencyConfig();
        config.setProjectName("lib");
        config.setProcessId(processId);
        config.setCreationTime(creationTime);
        return config;
    }
}
