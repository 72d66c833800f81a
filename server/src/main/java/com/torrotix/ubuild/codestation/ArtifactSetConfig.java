package com.torrotix.ubuild.codestation;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class ArtifactSetConfig {
    
    /**
     * Each character is a separate delimiter, and StringTokenizer treats a run of them as one
     * boundary, so "a;\n,b" yields two tokens; spaces are not delimiters, so "a b" stays one
     * pattern.
     */
    private static final String PATTERN_DELIMITERS = "\r\n;,";

    protected Long buildProfileId = null;
    protected String setName = null;
    protected String baseDirectory = null;
    /**
     * Kept as the raw string it was given and re-parsed on every getIncludes call, so the two
     * views cannot drift apart.
     */
    protected String includePattern = null;
    protected String excludePattern = null;
    protected String targetDirectory = null;
    
    public void setSetName(String name) {
        this.setName = name;
    }
    public String getSetName() {
        return this.setName;
    }
    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }
    public String getBaseDirectory() {
        return this.baseDirectory;
    }
    public void setTargetDirectory(String targetDirectory) {
        this.targetDirectory = targetDirectory;
    }
    public String getTargetDirectory() {
        return this.targetDirectory;
    }
    public void setBuildProfileId(Long buildProfileId) {
        this.buildProfileId = buildProfileId;
    }
    public Long getBuildProfileId() {
        return this.buildProfileId;
    }
    public void setIncludePattern(String artifactPatterns) {
        this.includePattern = artifactPatterns;
    }
    public String getIncludePattern() {
        return this.includePattern;
    }
    /**
     * Returns an empty array, never null, because extractPatterns gives null both for a null
     * pattern and for one holding only delimiters or blanks.
     */
    public String[] getIncludes() {
        String[] patternArray = new String[0];
        List<String> patterns = extractPatterns(this.includePattern);
        if (patterns != null) {
            patternArray = patterns.toArray(new String[patterns.size()]);
        }
        return patternArray;
    }
    /**
     * Replaces the whole include pattern; an empty array stores "", which reads back as an empty
     * array.
     */
    public void setIncludes(String[] patternArray) {
        setIncludePattern(toPattern(patternArray));
    }
    public void setExcludePattern(String artifactExcludePatterns) {
        this.excludePattern = artifactExcludePatterns;
    }
    public String getExcludePattern() {
        return this.excludePattern;
    }
    public String[] getExcludes() {
        String[] patternArray = new String[0];
        List<String> patterns = extractPatterns(this.excludePattern);
        if (patterns != null) {
            patternArray = patterns.toArray(new String[patterns.size()]);
        }
        return patternArray;
    }
    /**
     * Same joining as setIncludes, applied to the exclude pattern.
     */
    public void setExcludes(String[] patternArray) {
        setExcludePattern(toPattern(patternArray));
    }
    
    protected List<String> extractPatterns(String rawPatterns) {
        List<String> patternList = null;
        
        if (rawPatterns != null) {
            StringTokenizer patternTokenizer = 
                new StringTokenizer(
                    rawPatterns, PATTERN_DELIMITERS);
            
            while (patternTokenizer.hasMoreTokens()) {
                String pattern = patternTokenizer.nextToken();
                if ((pattern != null) && (pattern.trim().length() > 0)) {
                    if (patternList == null) {
                        patternList = new LinkedList<String>();
                    }
                    // The trimmed value is stored, so surrounding spaces never reach callers.
                    patternList.add(pattern.trim());
                }
            }
        }
        
        return patternList;
    }

    /**
     * Puts a comma between elements but none after the last, so {"x"} gives "x" and {} gives "";
     * an element that itself contains a delimiter is split into several patterns when read back.
     */
    private String toPattern(String[] patternArray) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < patternArray.length; i++) {
            sb.append(patternArray[i]);

            if (patternArray.length > i + 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }
}
