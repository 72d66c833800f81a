/*
 * Loads named SQL statements from an XML resource on the classpath into one template. The template
 * is checked and built in afterPropertiesSet, which must run before createStatementsFor. If the
 * system property install.server.db.type is set and a matching resource exists in a subdirectory
 * named after it, that file's statements override the base ones. Then ${name} references inside
 * statements are expanded from the other statements. Every class gets the same template instance
 * back.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.InitializationException;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SqlStatementsFactoryDefault
extends SqlStatementsFactory {
    private static final String SQL_STATEMENT = "sql-statement";
    private static final String NAME = "name";
    
    /**
     * Matches ${...}, with group 1 holding the text between the braces. [^}]* stops at the first
     * closing brace, so references cannot nest.
     */
    private static Pattern pattern =
        Pattern.compile("[$][{]([^}]*)[}]", Pattern.MULTILINE | Pattern.DOTALL);
    
    //**********************************************************************************************
    // Fields
    //**********************************************************************************************
    
    private SqlStatements template = null;
    /**
     * Classpath resource path of the base XML file, resolved through the context class loader.
     */
    private String configLocation = null;
    
    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************
    /**
     * Constructor
     */
    protected SqlStatementsFactoryDefault() {
    }
    
    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************
    public void setConfigLocation(String configLocation) {
        this.configLocation = configLocation;
    }
    /**
     * @see SqlStatementsFactory#afterPropertiesSet()
     */
    public void afterPropertiesSet() 
    throws InitializationException {
        // Validate.notNull throws NullPointerException, not InitializationException, when no
        // location was set.
        Validate.notNull(configLocation, "configLocation is required");
        
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader.getResource(configLocation);
        if (url != null) {
            try {
                template = new SqlStatements();
                addStatements(template, url);
                String dbType =
                    System.getProperty("install.server.db.type");
                if (!StringUtils.isEmpty(dbType)) {
                    // Inserts the database type as a directory in front of the file name. With
                    // configLocation "sql/statements.xml" and dbType "oracle", the overlay path is
                    // "sql/oracle/statements.xml". A bare "statements.xml" gives
                    // "oracle/statements.xml".
                    int lastSep = configLocation.lastIndexOf('/');
                    String extraStatementsLocation;
                    if (lastSep == -1) {
                        extraStatementsLocation =
                            dbType + "/" + configLocation;
                    }
                    else {
                        String dir = configLocation.substring(0, lastSep);
                        String file = configLocation.substring(lastSep+1);
                        extraStatementsLocation =
                            dir + "/" + dbType + "/" + file;
                    }
                    URL extraStatementsUrl =
                        loader.getResource(extraStatementsLocation);
                    // If no overlay exists, the template built from the base file alone, already
                    // expanded, is kept.
                    if (extraStatementsUrl != null) {
                        // Starts a fresh template so the base statements are not expanded twice.
                        // The overlay is added second, so any name it shares with the base
                        // replaces the base version before expansion runs.
                        template = new SqlStatements();
                        addStatements(template, url, false);
                        addStatements(template, extraStatementsUrl, true);
                    }
                }
            }
            catch (Exception e) {
                // XML parse and I/O failures are all wrapped in InitializationException.
                throw new InitializationException(e);
            }
        }
        else {
            throw new InitializationException(
                configLocation + " could not be located; check the classpath"
            );
        }
    }
    
    protected void addStatements(
        SqlStatements statements,
        URL additionalStatementsUrl
        ) throws ParserConfigurationException,
        SAXException,
        IOException {
        // Exposes only the expanding form to subclasses; the non-expanding form is used internally
        // for the base file when an overlay follows.
        addStatements(statements, additionalStatementsUrl, true);
    }
    
    private void addStatements(
        SqlStatements statements,
        URL additionalStatementsUrl,
        boolean expand
        ) throws ParserConfigurationException,
        SAXException,
        IOException {
        Validate.notNull(statements, "Statements can not be null");
        Validate.notNull(additionalStatementsUrl, "Additional statements URL can not be null");
        Document doc =
            DOMUtils.loadDocument(additionalStatementsUrl);
        Element rootElement =
            doc.getDocumentElement();
        // Each sql-statement child element adds its name attribute and text; duplicates later in
        // the file replace earlier ones.
        for (Element childElement : DOMUtils.getChildElementList(rootElement, SQL_STATEMENT)) {
            statements.addStatement(
                childElement.getAttribute(NAME),
                DOMUtils.getChildText(childElement));
        }
        if (!expand) {
            return;
        }
        // expand ${name} references to other statements until nothing changes (bounded to stop cycles)
        Matcher matcher = pattern.matcher("");
        // Expansion runs over every stored statement on each call. When a database-specific file
        // is present, the base file is reloaded without expansion before it, so statements it
        // overrides are seen by the base statements that reference them.
        for (String name : statements.getStatementNameArray()) {
            String sql = statements.getStatement(name);
            String result = sql;
            Set<String> history = new HashSet<String>();
            // The loop stops on a null or empty statement, on a result already seen (a pass that
            // changed nothing, or a cycle such as a = "${b}", b = "${a}"), or after 100 distinct
            // forms. For a = "select ${b}", b = "x ${c}", c = "y", the passes give "select x
            // ${c}", then "select x y", then the same text again, which history rejects.
            while ((result != null)
                    && (result.length() > 0)
                    && history.add(result)
                    && (history.size() < 100)) {
                matcher.reset(result);
                // appendReplacement and appendTail in this API take a StringBuffer.
                StringBuffer sb = new StringBuffer();
                while (matcher.find()) {
                    String rawVarName = matcher.group();
                    String varName = matcher.group(1);
                    String value = statements.getStatement(varName);
                    if (value == null) {
                        // Unknown names are put back as the original ${name} text, so they survive
                        // unchanged.
                        value = rawVarName;
                    }
                    // quoteReplacement keeps any $ or \ in the SQL literal instead of reading them
                    // as group references.
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
                }
                matcher.appendTail(sb);
                result = sb.toString();
            }
            // Writes the expanded text back, so statements handled later in the same pass may read
            // values that are already expanded.
            statements.addStatement(name, result);
        }
    }
    /**
     * @see SqlStatementsFactory#createStatementsFor(Class)
     */
    public SqlStatements createStatementsFor(
        Class clazz
        ) {
        // The shared template is returned for any class, so every cache entry in SqlStatements
        // points to this one object.
        return template;
    }
    
}
