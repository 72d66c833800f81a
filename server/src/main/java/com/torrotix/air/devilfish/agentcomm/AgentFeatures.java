/*
 * Holds a sorted set of the feature names an agent supports, checking each name against a
 * lowercase hyphenated syntax on add, remove and lookup. A fixed set of known names, validated
 * when the class loads, lets getUnknownFeatures report names outside it, and clone yields an
 * independent copy.
 */
package com.torrotix.air.devilfish.agentcomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class AgentFeatures implements Cloneable {

    public static final String COMM_2017 = "comm-2017";
    public static final String DUMMY_AGENT = "dummy-agent";

    /**
     * Lowercase letters and digits in runs joined by single hyphens: "comm-2017" passes, while
     * "Comm", "a--b", "-x" and "" are rejected.
     */
    private static final Pattern featureSyntax = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");
    private static final Set<String> knownFeatures;
    static {
        List<String> kf = new ArrayList<String>();
        kf.add(validateFeatureNameSyntax(COMM_2017));
        kf.add(validateFeatureNameSyntax(DUMMY_AGENT));
        // A malformed constant would make class initialization fail, so bad names cannot reach the
        // known set.
        knownFeatures = Collections.unmodifiableSortedSet(new TreeSet<String>(kf));
    }

    private static String validateFeatureNameSyntax(String feature) {
        // getClass forces a NullPointerException for null before the pattern is applied.
        feature.getClass(); // throws NPE
        if (!featureSyntax.matcher(feature).matches()) {
            throw new RuntimeException("illegal feature name: " + feature);
        }
        return feature;
    }

    private final SortedSet<String> features = new TreeSet<String>();

    public AgentFeatures() {
    }

    public AgentFeatures(String... features) {
        this();
        for (String f : features) {
            addFeature(f);
        }
    }

    public void addFeature(String feature) {
        validateFeatureNameSyntax(feature);
        features.add(feature);
    }

    /**
     * A malformed name throws here instead of being treated as absent.
     */
    public void removeFeature(String feature) {
        validateFeatureNameSyntax(feature);
        features.remove(feature);
    }

    public void clearFeatures() {
        features.clear();
    }

    public boolean isSupported(String feature) {
        validateFeatureNameSyntax(feature);
        return features.contains(feature);
    }

    public Set<String> getUnknownFeatures() {
        // Returns a new set, so callers may change it without touching this object.
        Set<String> unknownFeatures = new TreeSet<String>(features);
        unknownFeatures.removeAll(knownFeatures);
        return unknownFeatures;
    }

    /**
     * Hands out the internal set itself, so features added later show through it.
     */
    public Iterable<String> iterable() {
        return features;
    }

    @Override
    public String toString() {
        return features.toString();
    }

    @Override
    public AgentFeatures clone() {
        AgentFeatures clone = new AgentFeatures();
        clone.features.addAll(features);
        return clone;
    }
}
