/*
 * Describes a Maven repository as a persistent named record: name, description, URL, credentials,
 * a hash-verification flag and an optional proxy. Each setter changes its field only when the new
 * value differs, and then calls setDirty so that the object is marked changed. The proxy is kept
 * two ways: a transient object loaded on demand, and a Handle that is what gets stored.
 * MavenRepositoryDaoSql reads and writes the package-private fields directly, so no setter and no
 * setDirty call is involved when rows are loaded.
 */
package com.torrotix.ubuild.domain.maven.repository;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.proxy.Proxy;

public class MavenRepository extends AbstractPersistent
                             implements Named {
    
    private static final long serialVersionUID = 1L;

    /*==============================================
     * FIELDS
     *==============================================*/
    
    String name = null;
    String description = null;
    String url = null;
    String username = null;
    /**
     * Held as plain text in memory; MavenRepositoryDaoSql writes it with setSecureValue and reads
     * it back with readSecureString.
     */
    String password = null;
    
    /**
     * New repositories verify hashes unless this is turned off.
     */
    boolean verifyHashes = true;
    
    /**
     * Not serialized; getProxy rebuilds it from proxyHandle when it is first needed.
     */
    private transient Proxy proxy = null;
    /**
     * The stored reference to the proxy, set by setProxy and by MavenRepositoryDaoSql.restore.
     */
    Handle proxyHandle = null;
    

    /*==============================================
     * CONSTRUCTORS
     *==============================================*/
    
    public MavenRepository() {
        super();
    }
    
    /**
     * MavenRepositoryDaoSql.restore calls this with false when it builds an object from a database
     * row.
     */
    MavenRepository(boolean isNew) {
        super(isNew);
    }
    
    /*==============================================
     * PUBLIC METHODS
     *==============================================*/

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param newDescription the description to set
     */
    public void setDescription(String newDescription) {
        // Setting the same value again leaves the object unchanged and not dirty.
        if (!ObjectUtil.isEqual(description, newDescription)) {
            description = newDescription;
            setDirty();
        }
    }

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @param newName the name to set
     */
    @Override
    public void setName(String newName) {
        if (!ObjectUtil.isEqual(name, newName)) {
            name = newName;
            setDirty();
        }
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param newUrl the url to set
     */
    public void setUrl(String newUrl) {
        if (!ObjectUtil.isEqual(url, newUrl)) {
            url = newUrl;
            setDirty();
        }
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param newUsername the username to set
     */
    public void setUsername(String newUsername) {
        if (!ObjectUtil.isEqual(username, newUsername)) {
            username = newUsername;
            setDirty();
        }
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param newPassword the password to set
     */
    public void setPassword(String newPassword) {
        if (!ObjectUtil.isEqual(password, newPassword)) {
            password = newPassword;
            setDirty();
        }
    }

    /**
     * @return the proxy
     */
    public Proxy getProxy() {
        // The first call after a restore dereferences the handle and caches the result; with no
        // handle the result is null.
        if ((proxy == null) && (proxyHandle != null)) {
            proxy = (Proxy) proxyHandle.dereference();
        }
        
        return proxy;
    }

    /**
     * @param newProxy the proxy to set
     */
    public void setProxy(Proxy newProxy) {
        // Compares against getProxy() rather than the field, so a proxy that has not been loaded
        // yet is dereferenced first; otherwise a restored object would see null and mark itself
        // dirty even when given the same proxy.
        if (!ObjectUtil.isEqual(getProxy(), newProxy)) {
            setDirty();
            proxy = newProxy;
            proxyHandle = Handle.valueOf(newProxy);
        }
    }

    
    /**
     * 
     * @see com.torrotix.ubuild.domain.persistent.Persistent#getPreCommitPersistentArray()
     */
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        // Uses the field, not getProxy(), so a proxy that was never loaded or set is not added to
        // the array.
        helper.addIfNotNull(proxy);
        
        return helper.getArray();
    }

    /**
     * @return the verifyHashes
     */
    public boolean isVerifyHashes() {
        return verifyHashes;
    }

    /**
     * @param newVerifyHashes the verifyHashes to set
     */
    public void setVerifyHashes(boolean newVerifyHashes) {
        // Only a real change marks the object dirty.
        if (newVerifyHashes != verifyHashes) {
            setDirty();
            verifyHashes = newVerifyHashes;
        }
    }

}
