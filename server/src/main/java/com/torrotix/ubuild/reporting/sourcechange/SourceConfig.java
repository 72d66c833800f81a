package com.torrotix.ubuild.reporting.sourcechange;

/**
 * A source configuration domain object.
 *
 */
public class SourceConfig {
    private String sourceConfigId;
    private String sourceConfigName;
    private Repository repository;
    
    /**
     * Constructor.
     * 
     * @param configId
     * @param configName
     * @param repository
     */
    public SourceConfig(String configId, String configName, Repository repository) {
        // After construction, id, name and repository are all non-null.
        if (configId == null) {
            throw new NullPointerException("configId cannot be null");
        }
        if (configName == null) {
            throw new NullPointerException("configName cannot be null");
        }
        if (repository == null) {
            throw new NullPointerException("repository cannot be null");
        }

        sourceConfigId = configId;
        sourceConfigName = configName;
        this.repository = repository;
    }
    
    /**
     * 
     * @return the id of this source configuration.
     */
    public String getSourceConfigId() {
        return sourceConfigId;
    }
    
    /**
     * 
     * @return the name of this source configuration.
     */
    public String getSourceConfigName() {
        return sourceConfigName;
    }
    
    /**
     * 
     * @return The repository associated with this source configuration.
     */
    public Repository getRepository() {
        return repository;
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        
        if (obj instanceof SourceConfig) {
            SourceConfig sc = (SourceConfig) obj;
            // Only the id is compared. Name and repository are ignored.
            if (sc.getSourceConfigId().equals(this.getSourceConfigId())) {
                result = true;
            }
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        // This returns 3 times the id hash, since equals compares only the id.
        return sourceConfigId == null ? 0 : 3 * sourceConfigId.hashCode();
    }
    
    @Override
    public String toString() {
        // The repository is left out of the text.
        return "SourceConfig[" + sourceConfigId + ", " + sourceConfigName + "]";
    }
}
