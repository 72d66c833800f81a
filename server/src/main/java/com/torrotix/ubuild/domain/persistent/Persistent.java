package com.torrotix.ubuild.domain.persistent;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.util.GlobalizationComparator;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Standard Object/Relational persistence for any domain object.
 * Persistent objects are always contained by a UOW (unit of work).
 */
public interface Persistent extends PersistentDependentOwner, Serializable {
    /**
     * State: object is new, not restored 
     */    
    public static int NEW = 0x01;
    /**
     * State: object is deleted
     */
    public static int DELETED = 0x02;
    /**
     * State: there are unsaved changes 
     */
    public static int MODIFIED = 0x04;

    /**
     * Binds this object to the given UOW.
     */
    public void setUnitOfWork(UnitOfWork uow);
    
    public UnitOfWork getUnitOfWork();
    
    public Long getId();
    
    public void setId(Long id);
    
    public long getVer();
    
    public void setVer(long version);
    
    public String getName();
    

    public IdentityWrapper getWrapper();
    
    /**
     * @return true if and only if this object is new, has not been saved since 
     * it was created
     */
    public boolean isNew();
    
    public boolean isDeleted();
    
    @Override
    public boolean isDirty();
    
    public void store();
    
    public void delete();
    
    public void resetState();
    
    /**
     * @return an array of Persistent objects which should be
     * saved immediately before this Persistent is saved.
     * A parent.getPreCommitPersistentArray[] should include a child
     * which is being deleted if the child holds a foreign key reference
     * that can not be broken (dropped) in order to delete the child
     * without deleting the parent.
     * <p>
     * This list should contain unsaved Persistent objects to save just
     * prior to saving this Persistent.
     */
    public Persistent[] getPreCommitPersistentArray();
    
    /**
     * @return an array of Persistent objects which should be
     * saved immediately after this Persistent is saved.
     * A parent.getPostCommitPersistentArray[] should include a child
     * which is being stored if the parent object is not allowed to 
     * refer to the child in the database (null foreign key) in order
     * to save the parent without also saving the child.
     * <p>
     * This list should contain unsaved Persistent objects to save just
     * after saving this Persistent.
     */
    public Persistent[] getPostCommitPersistentArray();
    

    /**
     * Comparator to compare two Persistent objects by name.
     */
    static public class NameComparator implements Comparator<Persistent>, Serializable {
        private static final long serialVersionUID = 1470779245225938828L;
        
        /**
         * Nulls sort first. Ties on name are broken by id, then by class name.
         */
        @Override
        public int compare(Persistent p1, Persistent p2) {
            if (p1 == p2) {
                return 0;
            }
            if (p1 == null) {
                return -1;
            }
            if (p2 == null) {
                return 1;
            }
            
            GlobalizationComparator comparator = new GlobalizationComparator("getName");
            int result = comparator.compare(p1,  p2);
            if (result == 0) {
                // compare by id
                result = ObjectUtil.compare(p1.getId(), p2.getId());
                if (result == 0) {
                    // still the same, compare classes
                    result = p1.getClass().toString().compareTo(p2.getClass().toString());
                    // Only objects with no id fall through to identity. This keeps distinct new
                    // objects with the same name and class from comparing equal in sorted sets.
                    if (result == 0 && p1.getId() == null) {
                        // for locating dupes that have same name, same class and no id
                        result = System.identityHashCode(p1) - System.identityHashCode(p2);
                    }
                }
            }
            
            return result;
        }
    }

}
