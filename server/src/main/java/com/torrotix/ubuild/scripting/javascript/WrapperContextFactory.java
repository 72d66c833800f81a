/*
 * Makes each Rhino Context this factory creates wrap Java objects through WrapperFactory, so
 * scripts see Wrapper instances.
 */
package com.torrotix.ubuild.scripting.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

final class WrapperContextFactory 
    extends ContextFactory
{
	@Override
    protected Context makeContext() {
        Context ctx = super.makeContext();
        ctx.setWrapFactory(new WrapperFactory());
        return ctx;
    }
}
