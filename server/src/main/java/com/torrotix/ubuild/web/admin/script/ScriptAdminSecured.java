package com.torrotix.ubuild.web.admin.script;

import com.torrotix.ubuild.web.admin.SystemAdminSecured;

/**
 * Base tasks for administering scripts.
 */
public abstract class ScriptAdminSecured extends SystemAdminSecured {

}
