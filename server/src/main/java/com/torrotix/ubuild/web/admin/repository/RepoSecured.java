package com.torrotix.ubuild.web.admin.repository;

import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.util.SecureTask;

/**
 * Base class for secured repository related tasks
 */
public abstract class RepoSecured
    extends SystemAdminSecured 
    implements SecureTask {

}
