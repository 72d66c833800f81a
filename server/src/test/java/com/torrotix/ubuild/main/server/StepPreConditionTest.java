package com.torrotix.ubuild.main.server;

import static org.junit.Assert.assertEquals;

import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.stamp.StampStepConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On the build path as BuildPathTest starts it, builds a job whose first step fails (an empty
 * stamp) and whose second step stamps the build life under each built-in step pre-condition:
 * the second step runs only where the pre-condition lets a step after a failed one run.
 */
public class StepPreConditionTest extends LoginTest {
    private static final String SECOND = "second step ran";

    @BeforeClass
    public static void startBuilds() throws Exception {
        BuildPathTest.startBuildPath();
    }

    @Test
    public void aStepAfterAFailedStepRunsOnlyWhereItsPreConditionAllows() throws Exception {
        assertEquals("", build("default", null));
        assertEquals(SECOND, build("always", StepPreConditionScript.ALWAYS));
        assertEquals(SECOND, build("any prior failure", StepPreConditionScript.ANY_PRIOR_FAILURE));
        assertEquals(SECOND, build("prior failure", StepPreConditionScript.PRIOR_FAILURE));
        assertEquals("", build("prior success", StepPreConditionScript.PRIOR_SUCCESS));
    }

    /**
     * Builds a new agentless process whose one job has the failing step and the stamping step
     * (with the given pre-condition, or its default), waits for the failed workflow and returns the
     * build life's latest stamp.
     */
    private String build(String name, Handle preCondition) throws Exception {
        BuildProfile profile;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            JobConfig job = new JobConfig(name + " job");
            StampStepConfig failing = new StampStepConfig();
            failing.setValue("");
            job.addStep(failing);
            StampStepConfig second = new StampStepConfig();
            second.setValue(SECOND);
            if (preCondition != null) {
                second.setPreConditionScript(preCondition);
            }
            job.addStep(second);
            profile = BuildPathTest.createProcess(name, job);
        }
        finally {
            uow.close();
        }
        Long buildLifeId = BuildPathTest.buildAndWait(profile, WorkflowStatusEnum.FAILED);
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            return BuildLifeFactory.getInstance().restore(buildLifeId).getLatestStampValue();
        }
        finally {
            uow.close();
        }
    }
}
