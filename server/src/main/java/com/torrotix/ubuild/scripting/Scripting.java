package com.torrotix.ubuild.scripting;

import com.torrotix.ubuild.scripting.wrappers.ScriptHelper;
import com.torrotix.ubuild.scripting.wrappers.SystemWrapper;
import com.torrotix.ubuild.scripting.wrappers.TimeUnit;

import java.util.Date;
import java.util.Map;

/**
 * This class adds the default bindings to a scripting context.
 * 
 */
public class Scripting {

	/**
	 * Map keys are the names scripts use, and existing entries under these keys are replaced.
	 */
	public static void addDefaultScriptingBindings(Map<String, Object> context) {
    	// Adding util object to the context will let us use
    	// the util object within scripts
    	
		context.put("system", new SystemWrapper());
		// Captured once when bindings are added, so every use in the script sees the same instant.
		context.put("now", new Date());
		context.put("TimeUnit", new TimeUnit());
		context.put("util", new ScriptHelper());
	}
}
