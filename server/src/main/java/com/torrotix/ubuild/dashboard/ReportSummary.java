/*
 * Describes one report artifact produced by a job: the project, job trace, workflow case and agent
 * it came from, plus the artifact name. Both constructors leave the name null, so a copy made from
 * another summary keeps the job context but must be given its own name through setArtifactName.
 * getArtifactUrl builds a relative path from the project id, job trace id and artifact name, so
 * all three should be set before it is read.
 */
package com.torrotix.ubuild.dashboard;

public class ReportSummary {
    // core info
    public static final String DELIMITER = " | ";
    
    private String artifactName;
    private Long projectId;
    private Long jobTraceId;
    private String workflowName;
    private Long workflowCaseId;
    private String agentName;
    
    /**
     * Constructor
     */
    public ReportSummary(Long projectId, Long jobTraceId, String workflowName, Long workflowCaseId, String agentName) {
        this.artifactName = null;
        this.projectId = projectId;
        this.jobTraceId = jobTraceId;
        this.workflowName = workflowName;
        this.workflowCaseId = workflowCaseId;
        this.agentName = agentName;
    }
    
    /**
     * Reads the other summary through its getters, so a null argument raises NullPointerException;
     * the artifact name is deliberately not carried over.
     */
    public ReportSummary(ReportSummary summary) {
        this.artifactName = null;
        this.projectId = summary.getProjectId();
        this.jobTraceId = summary.getJobTraceId();
        this.workflowName = summary.getWorkflowName();
        this.workflowCaseId = summary.getWorkflowCaseId();
        this.agentName = summary.getAgentName();
    }

    /**
     * @param artifactName the name of the deliverable
     */
    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }

    /**
     * @return the name of the deliverable
     */
    public String getArtifactName() {
        return this.artifactName;
    }

    /**
     * @return the url of the deliverable
     */
    public String getArtifactUrl() {
        // Null parts are written as the text null; with project 4, trace 9 and name log.txt the
        // result is /jobs/artifacts/4/9/log.txt.
        return "/jobs/artifacts/" + this.projectId + "/" + this.jobTraceId + "/" + this.artifactName;
    }

    /**
     * @return Returns the jobTraceId.
     */
    public Long getJobTraceId() {
        return jobTraceId;
    }
    
    /**
     * @return the projectId
     */
    public Long getProjectId() {
        return projectId;
    }

    /**
     * @return the workflow name
     */
    public String getWorkflowName() {
         return this.workflowName;
    }

    /**
     * @return Returns the workflowCaseId.
     */
    public Long getWorkflowCaseId() {
        return workflowCaseId;
    }
    
    /**
     * @param agentName the agentName to set
     */
    public void setAgentName(String agentName) {
        // The agent name is the one field besides the artifact name that can change after
        // construction.
        this.agentName = agentName;
    }
    
    /**
     * @return Returns the agentName.
     */
    public String getAgentName() {
        return agentName;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        // Every field is joined with DELIMITER in declaration order, and null fields print as
        // null.
        buf.append(artifactName);
        buf.append(DELIMITER);
        buf.append(projectId);
        buf.append(DELIMITER);
        buf.append(jobTraceId);
        buf.append(DELIMITER);
        buf.append(workflowName);
        buf.append(DELIMITER);
        buf.append(workflowCaseId);
        buf.append(DELIMITER);
        buf.append(agentName);

        return buf.toString();
    }
}
