/*
 * Provides a single shared entry point for loading artifact sets through the current unit of work.
 * Each method fetches UnitOfWork.getCurrent() at call time, so calls must run inside an active
 * unit of work. The arrays returned by restoreAll and restoreAllActive are sorted by name before
 * being returned.
 */
package com.torrotix.ubuild.domain.artifacts;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreForNameDelegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class ArtifactSetFactory extends Factory {

    /**
     * Created eagerly when the class loads; getInstance returns this one object, while the
     * protected constructor still permits subclasses.
     */
    private static ArtifactSetFactory instance = new ArtifactSetFactory();
    
    public static ArtifactSetFactory getInstance() {
        return instance;
    }
    
    protected ArtifactSetFactory() {
    }
    
    public ArtifactSet restore(Long id) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        ArtifactSet result = scope.restore(
            ArtifactSet.class, id);
        
        return result;
    }
    
    public ArtifactSet[] restoreAll() 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        ArtifactSet[] result = null;
        Persistent[] temp = uow.restoreAll(ArtifactSet.class);
        // The generic Persistent array is copied into a typed array; an element that is not an
        // ArtifactSet would raise ArrayStoreException here.
        result = new ArtifactSet[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public ArtifactSet[] restoreAllActive() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The delegate names the operation "restoreAllActive" for ArtifactSet and runs through the
        // unit of work; its result is cast to ArtifactSet[] before sorting.
        GenericDelegate delegate = new GenericDelegate(ArtifactSet.class, "restoreAllActive");
        ArtifactSet[] result = (ArtifactSet[]) uow.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public ArtifactSet restoreForName(String name) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // Blank names are rejected before any lookup, and the name is trimmed for the query.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        RestoreForNameDelegate delegate = 
            new RestoreForNameDelegate(ArtifactSet.class, name.trim());
        
        return (ArtifactSet) uow.executeDelegate(delegate);
    }
}
