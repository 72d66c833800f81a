/*
 * Describes a call, with no parameters and no arguments, to a method named restoreRepositoryUsers
 * on whatever target class the constructor is given.
 */
package com.torrotix.ubuild.domain.repositoryusers;

import com.torrotix.ubuild.persistence.Delegate;

public class RestoreRepositoryUsersDelegate extends Delegate {
    /**
     * svUID
     */
    private static final long serialVersionUID = -2289708937708659684L;
    private Class clazz = null;

    public RestoreRepositoryUsersDelegate(Class clazz) {
        this.clazz = clazz;
    }

    @Override
    public Class getTargetClass() {
        return clazz;
    }

    @Override
    public String getMethodName() {
        return "restoreRepositoryUsers";
    }

    @Override
    public Class[] getParameterTypes() {
        // Empty arrays, rather than null, mark a call with no arguments.
        Class[] result = {};
        return result;
    }

    @Override
    public Object[] getArguments() {
        Object[] result = {};
        return result;
    }
}
