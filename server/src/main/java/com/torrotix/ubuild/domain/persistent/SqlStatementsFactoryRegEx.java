/*
 * Reads a template of named SQL statements from an XML classpath resource once, in
 * afterPropertiesSet. After that, createStatementsFor builds a new set for each class by replacing
 * every literal ${table.name} with a table name. The name is the fixed tableName when one is set;
 * otherwise the naming strategy derives it from the class. afterPropertiesSet must run first,
 * because createStatementsFor reads the template.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.InitializationException;

import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SqlStatementsFactoryRegEx
    extends SqlStatementsFactory {
    private static final String SQL_STATEMENT = "sql-statement";
    private static final String NAME = "name";
    //**********************************************************************************************
    // PROPERTIES
    //**********************************************************************************************
    private SqlStatements template = null;
    /**
     * Required; when it is null afterPropertiesSet fails before loading anything.
     */
    private String configLocation = null;
    /**
     * When set, it overrides the naming strategy for every class.
     */
    private String tableName = null;
    /**
     * Only consulted when tableName is null, and must be set in that case.
     */
    private TableNamingStrategy namingStrategy = null;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************
    /**
     * Constructor
     */
    protected SqlStatementsFactoryRegEx() {
    }

    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************
    public void setConfigLocation(String configLocation) {
        this.configLocation = configLocation;
    }

    public void setTableNamingStrategy(TableNamingStrategy namingStrategy) {
        this.namingStrategy = namingStrategy;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * @see SqlStatementsFactory#afterPropertiesSet()
     */
    public void afterPropertiesSet()
        throws InitializationException {
        if (configLocation == null) {
            // A missing location raises IllegalArgumentException, while an unreadable or missing
            // resource raises InitializationException.
            throw new IllegalArgumentException(
                "configLocation is required"
            );
        }
        URL url =
            Thread.currentThread().getContextClassLoader().getResource(configLocation);
        if (url != null) {
            try {
                // The template keeps the raw text with ${table.name} still in place; no other
                // placeholder is handled here.
                template = new SqlStatements();
                Document doc =
                    DOMUtils.loadDocument(url);
                Element rootElement =
                    doc.getDocumentElement();
                List childElementList =
                    DOMUtils.getChildElementList(rootElement, SQL_STATEMENT);
                for (int i = 0; i < childElementList.size(); i++) {
                    Element childElement = (Element) childElementList.get(i);
                    // A repeated name attribute replaces the statement loaded earlier.
                    template.addStatement(
                        childElement.getAttribute(NAME),
                        DOMUtils.getChildText(childElement));
                }
            }
            catch (Exception e) {
                throw new InitializationException(e);
            }
        }
        else {
            throw new InitializationException(
                configLocation + " could not be located; check the classpath"
            );
        }
    }

    /**
     * @see SqlStatementsFactory#createStatementsFor(Class)
     */
    public SqlStatements createStatementsFor(
        Class clazz) {
        SqlStatements result = new SqlStatements();
        String myTableName = null;
        // With neither tableName nor namingStrategy set, this dereferences a null strategy.
        if (tableName == null) {
            myTableName = namingStrategy.getTableNameFor(clazz);
        }
        else {
            myTableName = tableName;
        }
        String[] sqlNameArray =
            template.getStatementNameArray();
        for (int i = 0; i < sqlNameArray.length; i++) {
            String sql =
                template.getStatement(sqlNameArray[i]);
            // A plain literal replacement of every occurrence, not a regular expression. For
            // example, "select * from ${table.name}" becomes "select * from BUILD" for a class
            // named Build under the default strategy.
            sql =
                StringUtils.replace(sql, "${table.name}", myTableName);
            // Copies into a new SqlStatements, so the template itself is never changed by table
            // names.
            result.addStatement(sqlNameArray[i], sql);
        }


        // A new object on each call; SqlStatements caches it per class, so this runs once for each
        // class.
        return result;
    }
}
