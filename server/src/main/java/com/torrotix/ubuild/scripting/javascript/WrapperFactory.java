/*
 * Hands Rhino a Wrapper whenever it wraps a Java object, passing the static type on for choosing
 * among overloads.
 */
package com.torrotix.ubuild.scripting.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

final class WrapperFactory 
    extends WrapFactory
{
	@Override
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class staticType) {
        return new Wrapper(scope, javaObject, staticType);
    }
}
