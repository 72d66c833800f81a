/*
 * Wraps another SecurityManager, which may be null, and adds two rules of its own: System.exit is
 * refused whenever a class named by SCRIPTING_CLASS is anywhere on the call stack, and any
 * permission whose name is "setSecurityManager" is refused. The remaining overrides forward to the
 * wrapped manager when there is one; when there is none they return without throwing, so the check
 * passes. getSecurityContext and getThreadGroup fall back to the base class instead. inClass reads
 * the stack through getClassContext, which borrows the wrapped manager's implementation by
 * reflection.
 */
package com.torrotix.ubuild.security;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.Permission;

public class UBuildServerSecurityManager extends SecurityManager {
    
    /**
     * Compared with Permission.getName only, so any permission type carrying this name is blocked.
     */
    private static final String SET_SECURITY_MANAGER_PERMISSION = "setSecurityManager";
    private static final String SCRIPTING_CLASS = "org.apache.bsf.BSFManager";
    
    /**
     * Null means no wrapped manager: forwarded checks then allow everything.
     */
    private final SecurityManager sm;
    
    public UBuildServerSecurityManager(SecurityManager sm) {
        this.sm = sm;
    }
    
    @Override
    public void checkExit(int status) {
        // The stack scan runs even when sm is null, so exit is refused inside a script in both
        // cases; outside a script with no wrapped manager, exit is allowed.
        if (inClass(SCRIPTING_CLASS)) {
            throw new SecurityException("Not allowed to call System.exit in a script.");
        }
        else if (sm != null) {
            sm.checkExit(status);
        }
    }
    
    @Override
    public void checkPermission(Permission perm) {
        // The wrapped manager is asked first, so its own denial is what the caller sees; the name
        // check then refuses setSecurityManager even if the wrapped manager allowed it.
        if (sm != null) {
            sm.checkPermission(perm);
        }

        if (SET_SECURITY_MANAGER_PERMISSION.equals(perm.getName())) {
            throw new SecurityException("Not allowed to set the SecurityManager.");
        }
    }
    
    @Override
    public void checkAccept(String host, int port) {
        if (sm != null) {
            sm.checkAccept(host, port);
        }
    }

    @Override
    public void checkAccess(Thread t) {
        if (sm != null) {
            sm.checkAccess(t);
        }
    }

    @Override
    public void checkAccess(ThreadGroup g) {
        if (sm != null) {
            sm.checkAccess(g);
        }
    }

    @Override
    public void checkConnect(String host, int port, Object context) {
        if (sm != null) {
            sm.checkConnect(host, port, context);
        }
    }

    @Override
    public void checkConnect(String host, int port) {
        if (sm != null) {
            sm.checkConnect(host, port);
        }
    }

    @Override
    public void checkCreateClassLoader() {
        if (sm != null) {
            sm.checkCreateClassLoader();
        }
    }

    @Override
    public void checkDelete(String file) {
        if (sm != null) {
            sm.checkDelete(file);
        }
    }

    @Override
    public void checkExec(String cmd) {
        if (sm != null) {
            sm.checkExec(cmd);
        }
    }

    @Override
    public void checkLink(String lib) {
        if (sm != null) {
            sm.checkLink(lib);
        }
    }

    @Override
    public void checkListen(int port) {
        if (sm != null) {
            sm.checkListen(port);
        }
    }

    @Override
    @Deprecated
    public void checkMulticast(InetAddress maddr, byte ttl) {
        if (sm != null) {
            sm.checkMulticast(maddr, ttl);
        }
    }

    @Override
    public void checkMulticast(InetAddress maddr) {
        if (sm != null) {
            sm.checkMulticast(maddr);
        }
    }

    @Override
    public void checkPackageAccess(String pkg) {
        if (sm != null) {
            sm.checkPackageAccess(pkg);
        }
    }

    @Override
    public void checkPackageDefinition(String pkg) {
        if (sm != null) {
            sm.checkPackageDefinition(pkg);
        }
    }

    /**
     * Only delegates: the setSecurityManager rule above is applied in the single-argument form.
     */
    @Override
    public void checkPermission(Permission perm, Object context) {
        if (sm != null) {
            sm.checkPermission(perm, context);
        }
    }

    @Override
    public void checkPrintJobAccess() {
        if (sm != null) {
            sm.checkPrintJobAccess();
        }
    }

    @Override
    public void checkPropertiesAccess() {
        if (sm != null) {
            sm.checkPropertiesAccess();
        }
    }

    @Override
    public void checkPropertyAccess(String key) {
        if (sm != null) {
            sm.checkPropertyAccess(key);
        }
    }

    @Override
    public void checkRead(FileDescriptor fd) {
        if (sm != null) {
            sm.checkRead(fd);
        }
    }

    @Override
    public void checkRead(String file, Object context) {
        if (sm != null) {
            sm.checkRead(file, context);
        }
    }

    @Override
    public void checkRead(String file) {
        if (sm != null) {
            sm.checkRead(file);
        }
    }

    @Override
    public void checkSecurityAccess(String target) {
        if (sm != null) {
            sm.checkSecurityAccess(target);
        }
    }

    @Override
    public void checkSetFactory() {
        if (sm != null) {
            sm.checkSetFactory();
        }
    }

    @Override
    public void checkWrite(FileDescriptor fd) {
        if (sm != null) {
            sm.checkWrite(fd);
        }
    }

    @Override
    public void checkWrite(String file) {
        if (sm != null) {
            sm.checkWrite(file);
        }
    }

    @Override
    public Object getSecurityContext() {
        if (sm != null) {
            return sm.getSecurityContext();
        } else {
            // With no wrapped manager, the base class behaviour is used.
            return super.getSecurityContext();
        }
    }

    @Override
    public ThreadGroup getThreadGroup() {
        if (sm != null) {
            return sm.getThreadGroup();
        } else {
            return super.getThreadGroup();
        }
    }
    
    /**
     * Whether a method of the named class is on the call stack (the SecurityManager of Java 8
     * and before offered this as inClass).
     */
    private boolean inClass(String name) {
        // Matched by class name, so the scripting class never has to be loaded by this code; the
        // first match returns true.
        for (Class<?> c : getClassContext()) {
            if (c.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected Class[] getClassContext() {
        if (sm != null) {
            try {
                // getClassContext is protected in SecurityManager, so it can only be called on the
                // wrapped instance through reflection, with setAccessible lifting the access
                // check. Any reflective failure surfaces as a RuntimeException, not a
                // SecurityException, from checkExit.
                Method method = SecurityManager.class.getDeclaredMethod("getClassContext");
                method.setAccessible(true);
                return (Class[]) method.invoke(sm);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // With no wrapped manager, the inherited implementation supplies the stack.
            return super.getClassContext();
        }
    }

}
