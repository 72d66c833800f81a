/*
 * Gives a Triggerable owner a secret hex code, kept with a handle to that owner, so the owner can
 * later be found from the code alone. A code is either generated from a SHA-1 digest over a fixed
 * salt, 32 bytes from a shared SecureRandom and the object's hash code, or passed in on restore or
 * import. The owner is held as a persisted Handle plus a transient cache that getOwner fills on
 * demand. The nested strategy turns a TriggerCode into its code string and back through
 * TriggerCodeFactory.restoreForCode.
 */
package com.torrotix.ubuild.domain.triggercode;

import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.UnableToConvertException;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

public class TriggerCode
    extends AbstractPersistent {
    
    private static final long serialVersionUID = 1L;

    /**
     * Shared by every instance; the generating constructor locks on it so only one thread at a
     * time draws bytes and builds a digest.
     */
    private final static SecureRandom sr = new SecureRandom();
    
    /**
     * Fixed text fed into every generated digest ahead of the random bytes; stored codes are plain
     * strings, so changing it affects only codes generated afterwards.
     */
    private final static String randomSalt = "TRIGGER_CODE_SALT_PLACEHOLDER";
    
    public static class TriggerCodeItemMarshallingStrategy
        implements ItemMarshallingStrategy<TriggerCode> {
        
        public TriggerCodeItemMarshallingStrategy() {
        }

        public String convertToString(TriggerCode codeObj) {
            // A null TriggerCode is written as the empty string, never as null.
            if (codeObj != null) {
                return codeObj.getCode();
            }
            else {
                return "";
            }
        }

        public TriggerCode convertToObject(Class<TriggerCode> convertTo, String value) 
        throws MarshallingException, UnableToConvertException, ClassNotFoundException {
            try {
                // Looks the object up by its code string, the inverse of convertToString; the
                // owner comes from what was stored with that code.
                return TriggerCodeFactory.getInstance().restoreForCode(value);
            }
            catch(PersistenceException ex) {
                // Persistence failures are rewrapped so callers see only the strategy's declared
                // MarshallingException.
                MarshallingException mex =  new MarshallingException(ex.toString(), ex);
                throw mex;
            }
        }

    }

    /**
     * Code generated for a given owner
     * @param owner  - the owner object 
     * @throws NoSuchAlgorithmException 
     */
    public TriggerCode(Persistent owner) throws NoSuchAlgorithmException {
        this(Handle.valueOf(owner));
        
        // The delegated constructor has already rejected non-Triggerable target classes; caching
        // the live owner here spares getOwner a dereference.
        this.owner = (Triggerable) owner;
    }
    
    /**
     * Code assigned for a given owner
     * @param owner
     * @param code
     * @throws NoSuchAlgorithmException 
     */
    TriggerCode(Persistent owner, String code) throws NoSuchAlgorithmException {
        // Passes newEntity true, as for a fresh object, and uses the given code as is with no
        // generation.
        this(Handle.valueOf(owner),
            code,
            true);
        
        this.owner = (Triggerable) owner;
    }
    
    /**
     * Code generated for a given owner
     * @param ownerHandle  - the handle of the owner
     * @throws NoSuchAlgorithmException 
     */
    public TriggerCode(Handle ownerHandle) 
    throws NoSuchAlgorithmException {
        super(true);
        
        // Checked before any field is set, so an owner that can't be triggered never gets a code.
        if (!Triggerable.class.isAssignableFrom(ownerHandle.getTargetClass())) {
            throw new IllegalArgumentException("TriggerCode owner must be Triggerable: " 
                + ownerHandle.getTargetClass());
        }
        
        this.ownerHandle = ownerHandle;
        
        // one thread at a time. this is crypto.
        synchronized (sr) {
            byte [] randomBytes = new byte[32];
            sr.nextBytes(randomBytes);
            // SHA-1 yields 20 bytes, which encodeHex turns into 40 lowercase hex characters, the
            // length of every generated code.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try {
                digest.update(randomSalt.getBytes("US-ASCII"));
                digest.update(randomBytes);
                // The instance's hashCode as decimal ASCII adds a per-object input on top of the
                // random bytes.
                digest.update(String.valueOf(this.hashCode()).getBytes("US-ASCII"));
                code = new String(Hex.encodeHex(digest.digest()));
            }
            catch (UnsupportedEncodingException impossible) {
                // US-ASCII is a charset every Java platform must support, so this branch is not
                // expected to run.
                throw new AssertionError(impossible);
            }
        }
    }
    
    /**
     * Code with a known value, either new or restored from the database
     * @param ownerHandle
     * @param code
     * @param newEntity
     */
    TriggerCode(Handle ownerHandle, String code, boolean newEntity) {
        super(newEntity);
        
        if (!Triggerable.class.isAssignableFrom(ownerHandle.getTargetClass())) {
            throw new IllegalArgumentException("TriggerCode owner must be Triggerable: " 
                + ownerHandle.getTargetClass());
        }
        
        this.ownerHandle = ownerHandle;
        this.code = code;
    }
    
    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }
    
    /**
     * @return the owner
     */
    public Triggerable getOwner() {
        if (owner == null) {
            // owner is transient and is not set on restore, so the first call dereferences the
            // stored handle and caches the result for later calls.
            owner = (Triggerable) ownerHandle.dereference();
        }
        return owner;
    }
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractPersistent#getPostCommitPersistentArray()
     */
    @Override
    public Persistent[] getPostCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPostCommitPersistentArray());
        
        // instanceof is false for null, so only an owner that is already cached is added; an owner
        // never dereferenced is left out.
        if (owner instanceof Persistent) {
            helper.addIfNotNull((Persistent) owner);
        }
        
        return helper.getArray();
    }
    
    protected String code;
    protected Handle ownerHandle;
    
    /**
     * Not serialized; getOwner rebuilds it from ownerHandle.
     */
    private transient Triggerable owner;
}
