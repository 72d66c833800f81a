/*
 * Describes a call to BuildProfile.doPessimisticUpdate that the persistence layer makes, passing a
 * workflow case and a map from property name to increment amount. The Delegate overrides give the
 * target class, method name, parameter types and argument values, which must line up position by
 * position. isReadOnly returning false marks the call as a writing one. handleResult hands the
 * method's result back unchanged.
 */
package com.torrotix.ubuild.domain.profile;

import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.HashMap;

/**
 * Delegate for a pessimistic update of build profile properties,
 * each incremented by its mapped amount
 *
 */
public class PessimisticPropertyUpdateDelegate
    extends Delegate {
        
    //**********************************************************************************************
    // STATIC VARIABLES
    //**********************************************************************************************
    private static final long serialVersionUID = 170397782005475846L;
    
    //**********************************************************************************************
    // FIELDS
    //**********************************************************************************************
    private HashMap<String, Integer> updateparams = null;
    /**
     * Both fields are set once by the constructor and stored by reference as given.
     */
    private WorkflowCase wcase = null;
    
    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************
    public PessimisticPropertyUpdateDelegate(WorkflowCase wcase,
                                             HashMap<String, Integer> property2IncrementBy) {
        this.wcase = wcase;
        this.updateparams = property2IncrementBy;
    }

    
    //**********************************************************************************************
    // INSTANCE METHODS
    //**********************************************************************************************
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.persistence.Delegate#getParameterTypes()
     */
    @Override
    public Class<?>[] getParameterTypes() {
        // The second type is the concrete HashMap class, matching how the map field is declared.
        return new Class[] { WorkflowCase.class, HashMap.class };
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.persistence.Delegate#getArguments()
     */
    @Override
    public Object[] getArguments() {
        // The order must match getParameterTypes: the case first, then the increment map.
        return new Object[] { wcase, updateparams };
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.persistence.Delegate#getMethodName()
     */
    @Override
    public String getMethodName() {
        return "doPessimisticUpdate";
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.persistence.Delegate#getTargetClass()
     */
    @Override
    public Class<? extends BuildProfile> getTargetClass() {
        return BuildProfile.class;
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.persistence.Delegate#handleResult(java.lang.Object, com.torrotix.ubuild.persistence.UnitOfWork)
     */
    @Override
    public Object handleResult(Object result, UnitOfWork uow) {
        // The unit of work is not consulted; the result passes straight through to the caller.
        return result;
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.persistence.Delegate#isReadOnly()
     */
    @Override
    public boolean isReadOnly() {
        // False tells the persistence layer that this call changes data.
        return false;
    }



}
