package com.torrotix.ubuild.scripting.javascript;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Runs a JavaScript script (Rhino) with the given objects bound by name. Java objects are seen
 * by the script through {@link WrapperFactory}, so map keys read as properties.
 */
public class JavascriptRunner {

    private static final ContextFactory contextFactory = new WrapperContextFactory();

    /**
     * @return the script's result: a wrapped Java object unwrapped, a JavaScript value as its
     *         Java counterpart (Boolean, Double, String), undefined as null
     */
    public Object runScript(String script, String scriptName, Map<String, Object> objectMap) {
        Context context = contextFactory.enterContext();
        try {
            Scriptable scope = context.initStandardObjects();
            for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
                ScriptableObject.putProperty(scope, entry.getKey(), Context.javaToJS(entry.getValue(), scope));
            }
            Object result = context.evaluateString(scope, script, scriptName, 1, null);
            if (result instanceof Wrapper) {
                result = ((Wrapper) result).unwrap();
            }
            else if (result instanceof Undefined) {
                result = null;
            }
            return result;
        }
        finally {
            Context.exit();
        }
    }
}
