package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

/**
 * Object to hold the pattern data used by Workflow Templates to select 
 * artifacts from an artifact set.
 */
public class ArtifactDeliverPatterns extends AbstractPersistent 
            implements Comparable<ArtifactDeliverPatterns> {

    /*
     * This version has to be updated whenever the state of the object changes 
     * in such a way that would not be correctly deserialized by an 
     * older version of the application.
     */
    private static final long serialVersionUID = 2788185094828262794L;

    /**
     * Carriage return, line feed, semicolon and comma each separate patterns. StringTokenizer
     * yields no empty tokens for runs of delimiters.
     */
    public static final String PATTERN_DELIMITERS = "\r\n;,";
    
    /**
     * The transient objects are caches rebuilt lazily from their handles. Only the handles survive
     * serialization.
     */
    private transient WorkflowTemplate workflowTemplate;
    protected Handle workflowTemplateHandle;
    private transient ArtifactSet artifactSet;
    protected Handle artifactSetHandle;
    protected String baseDirectory;
    protected String artifactPatterns; // delimited list of file or path name patterns
    protected String artifactExcludePatterns;
    
       
    /**
     * Extracts a list of path patterns from a text string of delimited values. 
     * Trims leading/trailing whitespace from each pattern value, and ignores 
     * values that are empty after trimming. Patterns keep their original 
     * order in the returned list.
     * @param rawPatterns raw String with tokens delimited by the
     * PATTERN_DELIMITERS characters
     * @return the list of path patterns or null, not empty
     */
    private static List<String> extractPatterns(String rawPatterns) {
        List<String> patternList = null;
        if (rawPatterns != null) {
            StringTokenizer patternTokenizer = new StringTokenizer(rawPatterns, 
                    PATTERN_DELIMITERS);
            while (patternTokenizer.hasMoreTokens()) {
                String pattern = patternTokenizer.nextToken();
                pattern = StringUtils.trimToNull(pattern);
                if (pattern != null) {
                    // The list is created only for the first non-blank pattern, so callers get
                    // null, never an empty list.
                    if (patternList == null) {
                        patternList = new ArrayList<String>();
                    }
                    patternList.add(pattern);
                }
            }
        }
        
        return patternList;
    }
    
    
    /**
     * Used by Persistence framework
     * @param isNew
     */
    ArtifactDeliverPatterns(boolean isNew) {
        super(isNew);
    }
    /**
     * Both arguments must be non-null. The setters reject null through Check.nonNull.
     */
    ArtifactDeliverPatterns(WorkflowTemplate workflowTemplate, 
            ArtifactSet set) {
        setWorkflowTemplate(workflowTemplate);
        setArtifactSet(set);
    }

    
    /**
     * @return the parent Workflow Template
     */
    public WorkflowTemplate getWorkflowTemplate() {
        // Dereferences the handle once and caches the result. Returns null only when no handle is
        // set.
        if ((workflowTemplate == null) 
                && (workflowTemplateHandle != null)) {
            workflowTemplate = 
                (WorkflowTemplate) workflowTemplateHandle.dereference();
        }
        
        return workflowTemplate;
    }
    
    /**
     * @param workflowTemplate the parent Workflow Template to set
     */
    void setWorkflowTemplate(WorkflowTemplate workflowTemplate) {
        Check.nonNull(workflowTemplate, "workflow template");
        
        // Equality is decided by handle, so passing another instance of the same persisted
        // template changes nothing. In that case the cached instance is kept and the object stays
        // clean.
        Handle workflowTemplateHandle = Handle.valueOf(workflowTemplate);
        if (!ObjectUtil.isEqual(this.workflowTemplateHandle, 
                workflowTemplateHandle)) {
            setDirty();
            this.workflowTemplate = workflowTemplate;
            this.workflowTemplateHandle = workflowTemplateHandle;
        }
    }

    /**
     * @param set the ArtifactSet to set
     */
    public void setArtifactSet(ArtifactSet set) {
        Check.nonNull(set, "artifact set");
        
        Handle setHandle = Handle.valueOf(set);
        if (!ObjectUtil.isEqual(artifactSetHandle, setHandle)) {
            setDirty();
            artifactSet = set;
            artifactSetHandle = setHandle;
        }
    }
    /**
     * @param setHandle the ArtifactSet to set
     */
    public void setArtifactSet(Handle setHandle) {
        Check.nonNull(setHandle, "artifact set");
    
        if (!ObjectUtil.isEqual(artifactSetHandle, setHandle)) {
            setDirty();
            // The cached set is dropped so that getArtifactSet dereferences the new handle.
            artifactSet = null;
            artifactSetHandle = setHandle;
        }
    }
    
    /**
     * @return the ArtifactSet to deliver from
     */
    public ArtifactSet getArtifactSet() {
        if ((artifactSet == null) 
                && (artifactSetHandle != null)) {
            artifactSet = (ArtifactSet) artifactSetHandle.dereference();
        }
        
        return artifactSet;
    }

    /**
     * @return the Artifact Set Handle
     */
    public Handle getArtifactSetHandle() {
        return artifactSetHandle;
    }
    
    
    /**
     * Sets the base directory, within the artifact set, from which to start 
     * looking for the pattern-matched files.
     * @param baseDirectory the baseDirectory to set
     */
    public void setBaseDirectory(String baseDirectory) {
        if (!ObjectUtil.isEqual(this.baseDirectory, baseDirectory)) {
            setDirty();
            this.baseDirectory = baseDirectory;
        }
    }


    /**
     * @return the base directory within an artifact set from which to start 
     * looking for pattern-matched files to deliver
     */
    public String getBaseDirectory() {
        return baseDirectory;
    }
    
    
    /**
     * Sets the file or path name include patterns as a single String; 
     * individual patterns are delimited by one or more of the PATTERN_DELIMITERS.
     * Null or empty patterns will be ignored
     * 
     * @param artifactPatterns the file or path name include patterns to set
     */
    public void setArtifactPatterns(String artifactPatterns) {
        if (!ObjectUtil.isEqual(this.artifactPatterns, artifactPatterns)) {
            setDirty();
            this.artifactPatterns = artifactPatterns;
        }
    }

    /**
     * Use {@link #getArtifactPatternArray()} for the individual patterns.
     * @return the include patterns as a single String; this corresponds 
     * to the value set by setArtifactPatterns
     */
    public String getArtifactPatternsString() {
        return artifactPatterns;
    }

    /**
     * @return the artifact include patterns as an array of patterns
     */
    public String[] getArtifactPatternArray() {
        // Never returns null. With no patterns the result is an empty array.
        String[] patternArray = new String[0];
        
        List<String> patterns = extractPatterns(artifactPatterns);
        if (patterns != null) {
            patternArray = patterns.toArray(new String[patterns.size()]);
        }
        
        return patternArray;
    }

    /**
     * Entries are resolved in the array itself. Each result is then split again, because a
     * resolved value may hold several delimited patterns. For example, one entry resolving to
     * "a.jar,b.jar" yields two patterns. Blank results are dropped.
     */
    public String[] getResolvedArtifactPatternArray() {
        String[] includes = getArtifactPatternArray();
        ParameterResolver.resolve(includes);
        List<String> resolvedIncludes = new ArrayList<String>();
        for (String include : includes) {
            if (StringUtils.isBlank(include)) {
                continue;
            }

            // a resolved value may consist of delimiters only
            List<String> patterns = extractPatterns(include);
            if (patterns != null) {
                resolvedIncludes.addAll(patterns);
            }
        }
        return resolvedIncludes.toArray(new String[resolvedIncludes.size()]);
    }

    /**
     * See
     * {@link #setArtifactPatterns(String)} for syntax/syntactic sugar details
     * @param artifactExcludePatterns the file or path exclude patterns to set
     */
    public void setArtifactExcludePatterns(String artifactExcludePatterns) {
        if (!ObjectUtil.isEqual(this.artifactExcludePatterns, 
                artifactExcludePatterns)) {
            setDirty();
            this.artifactExcludePatterns = artifactExcludePatterns;
        }
    }

    /**
     * Use {@link #getArtifactExcludePatternArray()} for the individual patterns.
     * @return the exclude patterns as a single String; this corresponds 
     * to the value set by setArtifactExcludePatterns
     */
    public String getArtifactExcludePatternsString() {
        return artifactExcludePatterns;
    }

    /**
     * @return the artifact exclude patterns as an array of patterns
     */
    public String[] getArtifactExcludePatternArray() {
        String[] patternArray = new String[0];
        
        List<String> patterns = extractPatterns(artifactExcludePatterns);
        if (patterns != null) {
            patternArray = patterns.toArray(new String[patterns.size()]);
        }
        
        return patternArray;
    }
    
    /**
     * Same resolution and re-splitting as the include patterns, applied to the exclude patterns.
     */
    public String[] getResolvedArtifactExcludePatternArray() {
        String[] excludes = getArtifactExcludePatternArray();
        ParameterResolver.resolve(excludes);
        List<String> resolvedExcludes = new ArrayList<String>();
        for (String exclude : excludes) {
            if (StringUtils.isBlank(exclude)) {
                continue;
            }

            // a resolved value may consist of delimiters only
            List<String> patterns = extractPatterns(exclude);
            if (patterns != null) {
                resolvedExcludes.addAll(patterns);
            }
        }
        return resolvedExcludes.toArray(new String[resolvedExcludes.size()]);
    }

    
    
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("ArtifactDeliver");
        result.append(" [");
        if (getArtifactSet() != null) {
            result.append("Artifact Set: ").append(getArtifactSet().getName());
        }
        else {
            result.append("Artifact Set: null");
        }
        result.append("Base Dir: ").append(baseDirectory);
        
        result.append("Include Patterns: ").append(artifactPatterns);
        result.append("Exclude Patterns: ").append(artifactExcludePatterns);
        
        result.append("]");
        
        return result.toString();
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.domain.persistent.Persistent#preStore()
     */
    public void preStore() {
        // Nothing to validate at the moment
    }

    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.domain.persistent.Persistent#postRestore()
     */
    public void postRestore() {
        // Nothing required here at the moment
    }
    
    /**
     * @return a duplicate instance of this object referring to the same 
     * workflow template and artifact set; does not store the duplicate
     */
    public ArtifactDeliverPatterns duplicate() {
        // The duplicate is new and not stored. It copies the raw pattern strings, not the parsed
        // arrays, and shares the same template and artifact set.
        ArtifactDeliverPatterns result = new ArtifactDeliverPatterns(
                getWorkflowTemplate(), getArtifactSet());
        result.setArtifactExcludePatterns(getArtifactExcludePatternsString());
        result.setArtifactPatterns(getArtifactPatternsString());
        result.setBaseDirectory(getBaseDirectory());
        
        return result;
    }



    /**
     * Orders only by artifact set name, with a null set or a null name sorting first. Two
     * instances on the same set compare as 0 whatever their patterns, so a sorted set keeps only
     * one of them.
     */
    public int compareTo(ArtifactDeliverPatterns o) {
        if (o == null) {
            throw new NullPointerException("The parameter o must be non-null.");
        }
        
        ArtifactDeliverPatterns that = o;
        
        ArtifactSet thisArtifactSet = this.getArtifactSet();
        ArtifactSet thatArtifactSet = that.getArtifactSet();
        
        if (thisArtifactSet == null && thatArtifactSet == null) {
            return 0;
        }
        
        if (thisArtifactSet != null && thatArtifactSet == null) {
            return 1;
        }
        
        if (thisArtifactSet == null) {
            return -1;
        }
        
        String thisName = thisArtifactSet.getName();
        String thatName = thatArtifactSet.getName();
        
        if (thisName == null && thatName == null) {
            return 0;
        }
        
        if (thisName != null && thatName == null) {
            return 1;
        }
        
        if (thisName == null) {
            return -1;
        }
        
        return thisName.compareTo(thatName);
    }
    
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.domain.persistent.
     *          Persistent#getPreCommitPersistentArray()
     */
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        // Only the template and artifact set already materialized in memory are returned for the
        // pre-commit step. References held only as handles are not included.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        
        helper.addIfNotNull(workflowTemplate);
        helper.addIfNotNull(artifactSet);
        
        return helper.getArray();
    }
}
