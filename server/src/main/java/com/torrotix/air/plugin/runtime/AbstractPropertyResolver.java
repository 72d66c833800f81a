package com.torrotix.air.plugin.runtime;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An implementation of a {@link PropertyResolver} that containes most of the
 * resolver logic,
 * and anything that does not differ between resolvers that target plugins,
 * agent tools,
 * or steps.
 */
public abstract class AbstractPropertyResolver
        implements PropertyResolver {

    /**
     * A token is "${", then runs of characters other than backslash or "}", escaped "\}" pairs or
     * lone backslashes, then "}". So "${a\}b}" is one token. The possessive "++" stops the regex
     * from backtracking into each run.
     */
    private static final String tokenPatternString
            = "[$][{]((?:[^\\\\}]++|\\\\[}]|\\\\(?![}]))*)[}]";
    static final Pattern tokenPattern
            = Pattern.compile(tokenPatternString, Pattern.DOTALL | Pattern.MULTILINE);
    private static final String ENV_PREFIX_STRING = "env/";

    private final Map<String, String> properties;

    private final Map<String, String> environment;

    /**
     * Constructor for the AbstractPropertyResolver.
     */
    public AbstractPropertyResolver(
            PluginPropertyProvider propertyProvider) {

        this.properties = propertyProvider.getProperties();
        this.environment = propertyProvider.getCombinedEnvironment();
    }

    /**
     * Resolves any unresolved properties found in the given String to values
     * taken from the property and environment maps.
     *
     * Resolution is repeated until the result no longer changes, a previous
     * result comes up again, or 100 passes have been made.
     *
     * @param s
     *            the String to be resolved
     * @return the resolved String
     */
    @Override
    public String resolve(String s) {
        String result = s;
        // One matcher is reset for every pass instead of compiling a new one each time.
        Matcher m = tokenPattern.matcher("");
        Set<String> seen = new HashSet<String>();
        try {
            // seen.add fails when a pass leaves the string unchanged or brings back an earlier
            // result. That ends settled input as well as cycles, such as a value that points back
            // at itself. A null input is returned as null.
            while ((result != null) && seen.add(result)
                    && (seen.size() < 100)) {
                m.reset(result);
                StringBuffer sb = new StringBuffer();
                // A resolved value may itself contain tokens. Those are expanded on the next pass,
                // not this one.
                while (m.find()) {
                    String script = m.group();
                    preResolveWork(script);
                    String resolved = resolveScript(script);
                    // A token that cannot be resolved stays in the text as written.
                    if (resolved == null) {
                        resolved = script;
                    }
                    // The value is quoted so any "$" or backslash in it is copied literally and
                    // not read as a group reference.
                    m.appendReplacement(sb, Matcher.quoteReplacement(resolved));
                }
                m.appendTail(sb);
                result = sb.toString();
            }
            return result;
        }
        catch (java.lang.StackOverflowError e) {
            // Matching very long input can exhaust the stack, and that error is rethrown as a
            // RuntimeException.
            throw new RuntimeException(
                    "Stack overflow matching during parameter resolution");
        }
    }

    /**
     * Resolves a single property expression scriptlet.
     *
     * @param original
     *            the property expression scriptlet
     * @return the resolved value
     */
    protected String resolveScript(String original) {
        String result = original;
        if (original == null) {
            return original;
        }

        // if this is not a property, we are done
        if (original.startsWith("${") && original.endsWith("}")) {
            // The name may still carry spaces here, e.g. "${p: foo}" gives " foo". getProperty
            // trims them.
            String name = cleanPropertyName(
                    getPropertyNameFromExpression(original));

            if (original.startsWith("${property:")
                    || original.startsWith("${p:")) {
                // valid property
                result = getProperty(name);
                if (result == null) {
                    // property given but not found, do not resolve
                    result = original;
                }
            }
            else if (original.startsWith("${property?:")
                    || original.startsWith("${p?:")) {
                // valid property
                result = getProperty(name);
                // Empty text removes the token, so later passes cannot find it again.
                if (result == null) {
                    // optional property not found, resolve to empty string
                    result = "";
                }
            }
            else if (original.startsWith("${agent:")
                    || original.startsWith("${a:")) {
                // valid property
                result = getProperty(name);
                if (result == null) {
                    // property given but not found, do not resolve
                    result = original;
                }
            }
            else if (original.startsWith("${agent?:")
                    || original.startsWith("${a?:")
                    // make short formof agent property pattern optional.
                    || original.startsWith("${?:")) {
                // valid property
                result = getProperty(name);
                if (result == null) {
                    // optional property not found, resolve to empty string
                    result = "";
                }
            }
            else {
                // we assume this is a ${name} expression and we
                // can resolve it
                result = getProperty(name);
            }
        }

        return result;
    }

    /**
     * Gets the value of the given plugin property name, or environment
     * variable if
     * the property does not exist.
     *
     * @param name
     *            the name of the plugin property
     * @return the value of the plugin property, or null
     */
    protected String getProperty(String name) {
        String result;
        if (name == null) {
            result = null;
        }
        else {
            name = name.trim();
            if (name.length() == 0) {
                result = null;
            }
            else {
                // first check plugin properties
                result = properties.get(name);

                // if no property was found...
                if (result == null) {
                    // The environment is checked with the full name before any "env/" stripping.
                    result = environment.get(name);
                }

                // trim 'env/' prefix if applicable
                if ((result == null) && name.startsWith(ENV_PREFIX_STRING)) {
                    // E.g. "env/HOME" is looked up as "HOME" only after "env/HOME" is missing from
                    // both maps.
                    name = name.substring(ENV_PREFIX_STRING.length());
                    result = environment.get(name);
                }
            }
        }
        return result;
    }

    /**
     * Only called if the expression matches the ${ ... } format.
     *
     * Gets the property name from the given resolve expression.
     *
     * @param expression
     *            the property expression to resolve
     * @return the property name
     */
    protected String getPropertyNameFromExpression(String expression) {
        // if a tag format like property: or agent:
        String dividerString = (expression.contains(":")) ? ":" : "{";
        // The name starts after the first ":", or after the "{" when there is no colon, and the
        // closing "}" is dropped. E.g. "${a:b:c}" gives "b:c".
        String result = expression.substring(
                expression.indexOf(dividerString) + 1, expression.length() - 1);
        return result;
    }

    /**
     * Cleans up property name by removing escape characters.
     *
     * @param name
     *            the property name to check
     * @return the clean property name
     */
    protected String cleanPropertyName(String name) {
        // E.g. "a\}b" becomes "a}b".
        return name.replaceAll("\\\\[}]", "}");
    }

    /**
     * Work that needs to happen before {@link #resolveScript(String)} is
     * called for each {@link Pattern} match.
     *
     * @param wholeExpression
     *            the expression that matched the {@link Pattern}
     */
    protected abstract void preResolveWork(String wholeExpression);

}
