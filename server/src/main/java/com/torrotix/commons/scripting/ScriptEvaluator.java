package com.torrotix.commons.scripting;

import java.util.Map;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

/**
 * Runs stored scripts through the Bean Scripting Framework.
 */
public final class ScriptEvaluator {

    private ScriptEvaluator() {
    }

    /**
     * Runs the script with each parameter declared as a bean of its name.
     *
     * @param addImports packages imported into a beanshell or groovy script, or null
     * @param classLoader the loader of the classes the script uses, or null for the default
     * @return what the script returns
     * @throws BSFException if the language is unknown or the script fails
     */
    public static Object evaluate(ScriptMetaData script, Map<String, ?> params, String[] addImports,
            ClassLoader classLoader)
    throws BSFException {
        BSFManager manager = new BSFManager();
        if (classLoader != null) {
            manager.setClassLoader(classLoader);
        }
        if (params != null) {
            for (Map.Entry<String, ?> param : params.entrySet()) {
                Object value = param.getValue();
                manager.declareBean(param.getKey(), value, value == null ? Object.class : value.getClass());
            }
        }
        StringBuilder text = new StringBuilder();
        String language = script.getLanguage();
        if (addImports != null && ("beanshell".equals(language) || "groovy".equals(language))) {
            for (String pkg : addImports) {
                text.append("import ").append(pkg).append(".*;\n");
            }
        }
        text.append(script.getBody());
        return manager.eval(language, "script", 0, 0, text.toString());
    }
}
