package com.torrotix.ubuild.runtime.scripting;

import bsh.Parser;

import groovy.lang.GroovyShell;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import org.apache.bsf.util.CodeBuffer;
import org.apache.log4j.Logger;

/**
 * Provides methods for evaluating scripts written in a variety of languages.
 */
public class ScriptEvaluator {
    private static final Logger log = Logger.getLogger(ScriptEvaluator.class.getName());

    /**
     * Get an instance of the ScriptEvaluator.
     * @return the instance
     */
    protected static ScriptEvaluator getInstance() {
        return instance;
    }

    /**
     * The static entry points always delegate to this one instance. Its constructor reads no
     * static state, so creating it before the fields below are set has no effect on them.
     */
    private static ScriptEvaluator instance = new ScriptEvaluator();


    // the names of the default helper classes to include in every script
    private static String[] helperPkgs = {
        "com.torrotix.ubuild.runtime.scripting.helpers",
        "com.torrotix.ubuild.runtime.scripting.properties"
    };

    /**
     * Beanshell scripting language identifier.
     */
    public static final String BEANSHELL = "beanshell";

    /**
     * Groovy scripting language identifier.
     */
    public static final String GROOVY = "groovy";

    /**
     * Javascript scripting language identifier.
     */
    public static final String JAVASCRIPT = "javascript";

    /**
     * Jython scripting language identifier.
     */
    public static final String JYTHON = "jython";

    /**
     * JRuby scripting language identifier.
     */
    public static final String JRUBY = "jruby";

    /**
     * Restricted but supported scripting language identifiers.
     */
    private static final String[] SUPPORTED_LANGUAGES = {BEANSHELL, GROOVY, JAVASCRIPT};

    /**
     * Holds extensions whose language is not found by BSF's filename lookup. It is consulted
     * before that lookup, e.g. "gvy" maps to "groovy".
     */
    private static final Map<String, String> extension2Language;

    // if anything is added, it needs to be added to SUPPORTED_LANGUAGES (if the script extension
    // does not match the language).
    static {
        final Map<String, String> tempAddedLangExtensions = new HashMap<String, String>();
        tempAddedLangExtensions.put("gvy", GROOVY);

        // The map is unmodifiable, so the extension table stays fixed after class initialisation.
        extension2Language = Collections.unmodifiableMap(tempAddedLangExtensions);
    }

    /**
     * Get an array of the allowed languages.
     * @return the array
     */
    public static String[] getSupportedLanguages() {
        // Returns a copy, so callers cannot change the array that isLanguageSupported checks.
        return SUPPORTED_LANGUAGES.clone();
    }

    /**
     * Check whether a language is one of the supported languages.
     * @param language the language to check
     * @return true if the language is supported, false otherwise
     */
    static boolean isLanguageSupported(String language) {
        // The match is exact and case-sensitive, and null gives false.
        return Arrays.asList(SUPPORTED_LANGUAGES).contains(language);
    }


    /**
     * Takes the ${ext:script} form. The result is null when the string is null, does not match, or
     * names an unknown or unsupported extension.
     */
    public static Object evaluate(String scriptString) {
        return instance.doEvaluate(scriptString, null);
    }

    public static Object evaluate(String scriptString, Map<String, Object> params) {
        return instance.doEvaluate(scriptString, params);
    }

    /**
     * Evaluate a script string in the given language.
     * @param script the script contents
     * @param language the language of the script (see beanshell, groovy, javascript)
     * @return the result of the script
     * @throws ScriptException if there was an execution problem
     */
    public static Object evaluate(String script, String language)
    throws ScriptException {
        return evaluate(script, language, (Map<String, ?>) null, (String[]) null, null);
    }

    /**
     * Evaluate a script string in the given language.
     * @param script the script contents
     * @param language the language of the script (see beanshell, groovy, javascript)
     * @param params customized variables/classes that can be seen during execution
     * @return the result of the script
     * @throws ScriptException if there was an execution problem
     */
    public static Object evaluate(String script, String language, Map<String, ?> params)
    throws ScriptException {
        return evaluate(script, language, params, (String[]) null, null);
    }

    /**
     * Evaluate a script string in the given language.
     * @param script the script contents
     * @param language the language of the script (see beanshell, groovy, javascript)
     * @param params customized variables/classes that can be seen during execution
     * @param addImports imports to be added to the script during execution (one package per string).
     * @return the result of the script
     * @throws ScriptException if there was an execution problem
     */
    public static Object evaluate(String script, String language, Map<String, ?> params, String[] addImports)
    throws ScriptException {
        return evaluate(script, language, params, addImports, null);
    }

    
    /**
     * Evaluate a script string in the given language.
     * @param script the script contents
     * @param language the language of the script (see beanshell, groovy, javascript)
     * @param addImports imports to be added to the script during execution (one package per string).
     * @return the result of the script
     * @throws ScriptException if there was an execution problem
     */
    public static Object evaluate(String script, String language, String[] addImports)
    throws ScriptException {
        return evaluate(script, language, (Map<String, ?>) null, addImports, null);
    }

    /**
     * Evaluate a script string in the given language.
     * @param script the script contents
     * @param language the language of the script (see beanshell, groovy, javascript)
     * @param params additional params for the script
     * @param addImports imports to be added to the script during execution (one package per string).
     * @param handle a handle to the BSF manager which was used to process the script. This
     * can be null, in which case the calling method won't have access to the BSF manager
     * @return the result of the script
     * @throws ScriptException if there was an execution problem
     */
    public static Object evaluate(String script, String language, 
            Map<String, ?> params, String[] addImports, BSFManagerHandle handle)
    throws ScriptException {
        return instance.doEvaluate(script, language, params, addImports, handle);
    }

    /**
     * Parses a script in the given language.
     * @param script the script contents
     * @param language the language of the script (see beanshell, groovy, javascript)
     * @param addImports imports to be added to the script during execution (one package per string).
     * @throws ScriptException if there was a compile problem
     */
    public static void parseScript(String script, String language, String[] addImports)
    throws ScriptException {
        instance.doParseScript(script, language, addImports);
    }

    /**
     * Parses a script in the given language.
     * @param script the script contents
     * @param language the language of the script (see beanshell, groovy, javascript)
     * @throws ScriptException if there was a compile problem
     */
    public static void parseScript(String script, String language)
    throws ScriptException {
        ScriptEvaluator.parseScript(script, language, (String[]) null);
    }

    /**
     * Parses a BeanShell script.
     * @param script the script contents
     * @throws ScriptException if there was a compile problem
     */
    public static void parseBshScript(String script) throws ScriptException {
        ScriptEvaluator.parseScript(script, BEANSHELL);
    }

    /**
     * Builds the import statements for the given packages in the given language.
     */
    public static String getImportPackages(String language, Collection<String> packages) {
        // The packages collection must not be null, since it is converted to an array first.
        return getImportPackages(language, packages.toArray(new String[0]));
    }

    /**
     * Builds the import statements for the given packages in the given language.
     */
    public static String getImportPackages(String language, String[] packages) {
        // The statements are joined with no newline. For example, {"a.b"} gives "import a.b.*;"
        // for beanshell and groovy, and "importPackage(Packages.a.b);" for javascript. Null
        // packages give "" for any language, even an unsupported one.
        StringBuilder s = new StringBuilder("");
        if (packages != null) {
            if (BEANSHELL.equals(language) || GROOVY.equals(language)) {
                for (String pkg : packages) {
                    s.append("import ").append(pkg).append(".*;");
                }
            } else if (JAVASCRIPT.equals(language)) {
                for (String pkg : packages) {
                    s.append("importPackage(Packages.").append(pkg).append(");");
                }
            } else {
                throw new IllegalArgumentException(
                        language + " is not a supported scripting language at this time.");
            }
        }
        return s.toString();
    }

    /**
     * Constructor hidden.
     */
    protected ScriptEvaluator() {
    }

    /**
     * Executes a script given in ${<scriptExt>:<script>} format.
     */
    protected Object doEvaluate(String scriptString, Map<String, Object> bindings) {
        Object result = null;

        if (scriptString == null) {
            return null;
        }

        Pattern pattern = getCompiledPattern();
        Matcher matcher = pattern.matcher(scriptString);
        // matches() requires the whole string to fit the pattern, so text around ${...} prevents
        // evaluation.
        if (matcher.matches()) {
            String fileExt = matcher.group(1);
            String scriptLang = getScriptLanguage(fileExt);

            if (scriptLang == null) {
                log.debug("Did not recognize script extension " + fileExt);
            } else if (isLanguageSupported(scriptLang)) {
                // The greedy body group runs to the final closing brace, and an escaped brace "\}"
                // inside the body is turned back into "}". For example, "${gvy:if (x) {1\}}" runs
                // the script "if (x) {1}".
                String script = matcher.group(2).replace("\\}", "}");
                result = doEvaluate(script, scriptLang, bindings, null, null);
            } else {
                log.warn("Did not evaluate script because the script language was not one of "
                        + "supported languages " + Arrays.toString(SUPPORTED_LANGUAGES) + ".  Script: "
                        + scriptString);
            }
        } else {
            log.debug("Did not evaluate script because the script was not in ${<scriptExt>:<script>} "
                    + "format.  Script: " + scriptString);
        }
        return result;
    }

    /**
     * Get the compiled pattern for scripts.
     * @return the pattern
     */
    protected Pattern getCompiledPattern() {
        // Group 1 is the extension (letters only) and group 2 is the body. DOTALL lets the body
        // span lines; the pattern has no ^ or $, so MULTILINE changes nothing. The pattern is
        // compiled on every call.
        final String scriptPatStr = "\\$\\{([a-zA-Z]+):(.*)\\}";
        return Pattern.compile(scriptPatStr, Pattern.MULTILINE | Pattern.DOTALL);
    }

    /**
     * Executes a script.
     * @param handle may be null
     */
    protected Object doEvaluate(String script, String language, Map<String, ?> params, 
                String[] addImports, BSFManagerHandle handle) 
    throws ScriptException {

        Object result = null;

        if (script == null) {
            return null;
        }

        if (language == null) {
            throw new IllegalArgumentException(
                    "A language must be specified for the script");
        }

        // A new manager is created per call, so beans declared for one script are never visible to
        // another. The handle receives it before evaluation, so a caller can still reach it if
        // evaluation fails.
        BSFManager mgr = new BSFManager();
        if (handle != null) {
            handle.setManager(mgr);
        }

        try {
            // declare the given params
            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    String name = entry.getKey();
                    Object value = entry.getValue();
                    // A null value is declared with a null type.
                    Class<?> type = (value == null) ? null : value.getClass();

                    log.debug("Adding param: " + name);
                    mgr.declareBean(name, value, type);
                }
            }

            // Imports are prepended in a fixed order: helper packages, then addImports, then the
            // script. For a language other than beanshell, groovy or javascript this throws
            // IllegalArgumentException, which the catch below turns into ScriptException.
            String runScript = addHelperImports(script, language, addImports);
            log.debug("running " + language + " script: " + runScript);
            // now evaluate the script
            result = mgr.eval(language, "noFile", 0, 0, runScript);

        } catch (Exception e) {
            // The log shows the script as given, without the prepended imports.
            ScriptException se = newScriptException(e);
            log.error("Evaluating a script resulted in an exception: " + script, se);
            throw se;
        }

        return result;
    }

    /**
     * Parses a script without executing it.
     * @throws ScriptException if the script could not be parsed
     */
    @SuppressWarnings("deprecation")
    protected void doParseScript(String script, String language, String[] addImports)
    throws ScriptException {

        try {
            if (BEANSHELL.equals(language)) {
                // Line() returns true at end of input, so the loop consumes every statement.
                Parser parser = new Parser(new StringReader(script));
                // read all statements from the reader, since the Parser
                // offers no direct way to check for EOF
                while (!parser.Line()) {
                }
            } else if (GROOVY.equals(language)) {
                // Beanshell and groovy are parsed without the helper or additional imports;
                // addImports is used only in the branch below.
                GroovyShell shell = new GroovyShell();
                shell.parse(script);
            } else {
                BSFManager mgr = new BSFManager();
                String runScript = addHelperImports(script, language, addImports);
                log.debug("running " + language + " script: " + runScript);
                mgr.compileScript(language, "noFile", 0, 0, 
                    runScript, new CodeBuffer());
            }
        }
        catch (Exception e) {
            // Every failure is wrapped as-is, without the target-exception unwrapping done for
            // evaluation.
            throw new ScriptException(e);
        }
    }

    /**
     * Prepends the helper package imports and the additional imports to the script.
     */
    String addHelperImports(String script, String language, String[] addImports) {
        return getImportPackages(language, helperPkgs) 
            + getImportPackages(language, addImports) + script;
    }

    /**
     * Convert file extension into script language identifier.
     * @param scriptLangExt
     * @return the language, or null if none was found
     */
    String getScriptLanguage(String scriptLangExt) {
        String scriptLang = extension2Language.get(scriptLangExt);
        if (scriptLang == null) {
            // wrap the call to BSFManager.getLangFromFilename because it throws an
            // exception if the file extension is not found
            try {
                // BSF resolves a language only from a filename, so a name is built around the
                // extension.
                scriptLang = BSFManager.getLangFromFilename("script." + scriptLangExt);
            }
            catch (BSFException e) {
                // A miss is only logged at debug level, and null is returned.
                if (log.isDebugEnabled()) {
                    log.debug("BSFManager failed to find interpreter for " + scriptLangExt, e);
                }
            }
        }

        return scriptLang;
    }
    
    /**
     * A BSFException wraps the script's own failure as its target exception. This prefers the
     * target, then the cause, and otherwise keeps the exception itself. The resulting message is
     * the message of the chosen cause, which may be null.
     */
    private ScriptException newScriptException(Exception e) {
        // if there is a targetException, we need to repackage
        Throwable cause = e;
        if (e instanceof BSFException) {
            BSFException be = (BSFException) e;
            if (be.getTargetException() != null) {
                cause = be.getTargetException();
            }
            else if (e.getCause() != null) {
                cause = be.getCause();
            }
        } 
        
        return new ScriptException(cause.getMessage(), cause); 
    }
}
