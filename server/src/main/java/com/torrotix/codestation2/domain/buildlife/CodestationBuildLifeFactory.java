package com.torrotix.codestation2.domain.buildlife;

import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Singleton factory for CodestationBuildLife lookups. Every query goes through the unit of work
 * returned by UnitOfWork.getCurrent(), and nothing is cached here.
 */
public class CodestationBuildLifeFactory extends Factory {
    
    
    /**
     * Created eagerly when the class loads. The constructor is protected, but getInstance always
     * returns this one instance.
     */
    private static CodestationBuildLifeFactory instance = 
            new CodestationBuildLifeFactory();
    
    
    public static CodestationBuildLifeFactory getInstance() {
        return instance;
    }
    
    
    protected CodestationBuildLifeFactory() {
        super();
    }
    
    public CodestationBuildLife restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        CodestationBuildLife result =
                scope.restore(CodestationBuildLife.class, id);
        return result;
    }

    public CodestationBuildLife[] restoreAll() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(
                CodestationBuildLife.class);
        CodestationBuildLife[] result = new CodestationBuildLife[temp.length];
        // Copies into a presized array of the subclass type so callers get a
        // CodestationBuildLife[]. An element of any other type makes toArray throw
        // ArrayStoreException.
        Arrays.asList(temp).toArray(result);
        return result;
    }
    
    
    /**
     * @param project - project to get CodestationBuildLifes for.
     * @return an array of CodestationBuildLifes for the specified project; empty
     * if the project has no id.
     * @throws PersistenceException
     */
    public CodestationBuildLife[] restoreAllForProject(CodestationProject project) 
    throws PersistenceException {
    	CodestationBuildLife[] result = null;
    	// A project that was never saved has no id. In that case no query is made, and the result
    	// is an empty array rather than null.
    	if (project.getId() == null) {
    	    result = new CodestationBuildLife[0];
    	}
        else {
            // handle.getId() is passed as a Long to match the Long.class parameter type declared
            // for the delegate.
            result = this.restoreAllForProject(Handle.valueOf(project));
        }
        
        return result;
    }

    /**
     * @param handle - handle to the project to restore CodestationBuildLifes for.
     * @return an array of CodestationBuildLifes for the specified project.
     * @throws PersistenceException
     */
    public CodestationBuildLife[] restoreAllForProject(Handle handle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The delegate target is named by a string. A mismatch in its name or parameter types only
        // shows up when the delegate is executed.
        GenericDelegate delegate = new GenericDelegate(
            	CodestationBuildLife.class, 
            	"restoreAllForProject", 
            	new Class[] { Long.class }, 
            	handle.getId());
        
        CodestationBuildLife[] result = (CodestationBuildLife[])
                scope.executeDelegate(delegate);
        
        return result;         
    }

    /**
     * @param project - the project to search for.
     * @return the prior most recent CodestationBuildLife for the specified project
     * with the success status.
     */
    public CodestationBuildLife restorePriorMostRecentSuccessForProject(CodestationProject project)
    throws PersistenceException { 
        Status status = StatusFactory.getInstance().restoreSuccessStatus();
        return restorePriorMostRecentForProjectAndStatus(project, status);
    }
    
    /**
     * @param project - the project to search for.
     * @return the prior most recent CodestationBuildLife for the specified project
     * with the failure status.
     */
    public CodestationBuildLife restorePriorMostRecentFailureForProject(CodestationProject project)
    throws PersistenceException { 
        Status status = StatusFactory.getInstance().restoreFailureStatus();
        return restorePriorMostRecentForProjectAndStatus(project, status);
    }
    
    /**
     * @param project - the project to search for.
     * @param status - status to match.
     * @return the prior most recent CodestationBuildLife for the specified project
     * with the specified status.
     */
    public CodestationBuildLife restorePriorMostRecentForProjectAndStatus(
            CodestationProject project, Status status)
    throws PersistenceException {
        // Both the project and the status are turned into handles before the query, so the
        // delegate never sees the domain objects.
        return restorePriorMostRecentForProjectAndStatus(Handle.valueOf(project),
                Handle.valueOf(status));
    }

    /**
     * @param projectHandle - handle to the project to restore CodestationBuildLifes for.
     * @param statusHandle - handle to the status to filter by. 
     * @return the most recent CodestationBuildLife with status matching the
     * statusHandle.
     * @throws PersistenceException
     */
    private CodestationBuildLife restorePriorMostRecentForProjectAndStatus(
            Handle projectHandle, Handle statusHandle)
    throws PersistenceException {
        
        // A null stamp value means any stamp matches. Status is the only filter here.
        return restoreMostRecentForProjectAndStatusAndStampValue(projectHandle, 
                statusHandle, null);
    }
    
    /**
     * @param project - the project to search for.
     * @param stampValue - the stamp value to filter by. Pass in null to ignore.
     * @return the most recent CodestationBuildLife for the project, filtered by
     * the stamp value if one is given.
     */
    public CodestationBuildLife restoreMostRecentForProjectAndStampValue(
            CodestationProject project, String stampValue) throws PersistenceException {
        
        return restoreMostRecentForProjectAndStampValue(Handle.valueOf(project), 
                stampValue);
    }

    /**
     * @param projectHandle - handle to the project to restore CodestationBuildLifes for.
     * @param stampValue - the stamp value to filter by. Null delimits any stamp.
     * @return the most recent CodestationBuildLife for the project, filtered by
     * the stamp value if one is given.
     * @throws PersistenceException
     */
    private CodestationBuildLife restoreMostRecentForProjectAndStampValue(
            Handle projectHandle, String stampValue) throws PersistenceException {
        
        // A null status handle means any status matches. Only the stamp value filters.
        return restoreMostRecentForProjectAndStatusAndStampValue(projectHandle, 
                null, stampValue);
    }
    
    /**
     * @param project - the project to search for.
     * @param status - the optional status to match. Pass null to ignore.
     * @param stampValue - the stamp value to filter by. Pass in null to ignore.
     * @return the most recent CodestationBuildLife, optionally with the specified status
     * and stamp value.
     */
    public CodestationBuildLife restoreMostRecentForProjectAndStatusAndStampValue(
            CodestationProject project, Status status, String stampValue) 
    throws PersistenceException {
        
        return restoreMostRecentForProjectAndStatusAndStampValue(Handle.valueOf(project), 
                Handle.valueOf(status), stampValue);
    }
    
    
    /**
     * @param projectHandle - handle to the project to restore CodestationBuildLifes for.
     * @param statusHandle - handle to the status to filter by. 
     * @param stampValue - the stamp value to filter by. Null delimits any stamp.
     * @return the most recent CodestationBuildLife matching the given status and
     * stamp value filters.
     * @throws PersistenceException
     */
    private CodestationBuildLife restoreMostRecentForProjectAndStatusAndStampValue(
            Handle projectHandle, Handle statusHandle, String stampValue)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        CodestationBuildLife result = null;
        
        // The target name, restoreMostRecentStatusForProjectAndStatusAndStampValue, differs from
        // this method's name. The three arguments must stay in the order project, status, stamp to
        // match the declared types.
        GenericDelegate delegate = new GenericDelegate(
            	CodestationBuildLife.class, 
            	"restoreMostRecentStatusForProjectAndStatusAndStampValue", 
            	new Class[] { Handle.class, Handle.class, String.class }, 
            	projectHandle, statusHandle, stampValue);
        
        result = (CodestationBuildLife) scope.executeDelegate(delegate);
        
        return result;
    }
    

    /**
     * @param name - the name of the property to match.
     * @param value - the value to compare against.
     * @return a CodestationBuildLife with a matching CodestationBuildLifeProperty,
     * or null if no match is found.
     * @throws PersistenceException
     */
    public CodestationBuildLife restoreMForCodestationBuildLifeProperty(
    		String name, 
    		String value) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        CodestationBuildLife result = null;
        
        // The name and value are passed in that order, matching the two String parameter types.
        GenericDelegate delegate = new GenericDelegate(
            	CodestationBuildLife.class, 
            	"restoreForCodestationBuildLifeProperty", 
            	new Class[] { String.class, String.class }, 
            	name,
            	value);
        
        result = (CodestationBuildLife) scope.executeDelegate(delegate);
        
        return result;
    }


    /**
     * @param buildLife - get the previous CodestationBuildLife to this one.
     * @return the first CodestationBuildLife older than the passed in
     * CodestationBuildLife, or null if there is none.
     * @throws PersistenceException
     */
    public CodestationBuildLife restorePreviousBuildLifeForProject(
            CodestationBuildLife buildLife) 
    throws PersistenceException {
    	CodestationBuildLife previous = null;
    	CodestationBuildLife[] buildLives = restorePreviousBuildLivesForProject(
    			buildLife, 1);
    	// Returns null when the query yields null or an empty array, meaning no earlier build life
    	// exists.
    	if (buildLives != null && buildLives.length > 0) {
    		previous = buildLives[0];
    	}
    	
    	return previous;
    }

    /**
     * @param openBuildLife - get the previous CodestationBuildLives to this one.
     * @param amount
     * @return an array of previous CodestationBuildLives older than the passed-in
     * openBuildLife (depending on the specified amount).
     * @throws PersistenceException
     */
    public CodestationBuildLife[] restorePreviousBuildLivesForProject(
            CodestationBuildLife openBuildLife,
            int amount) 
    throws PersistenceException {
        // amount is autoboxed to Integer to match Integer.class in the parameter type list.
        GenericDelegate delegate = new GenericDelegate(
                CodestationBuildLife.class, 
                "restorePreviousBuildLivesForProject", 
                new Class[] { CodestationBuildLife.class, Integer.class }, 
                openBuildLife, 
                amount);
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        CodestationBuildLife[] result = 
                (CodestationBuildLife[])
                        scope.executeDelegate(delegate);
        
        return result;
    }
    

    /**
     * @param buildLife - the build life the query is based around.
     * @return the first build life after the passed build life, or null if there is none.
     */
    public CodestationBuildLife restoreNextBuildLifeForProject(
            CodestationBuildLife buildLife) 
    throws PersistenceException {
    	CodestationBuildLife previous = null;
    	CodestationBuildLife[] bls = restoreNextBuildLivesForProject(
    			buildLife, 1);
    	// Despite the variable name, this holds the first later build life. The result is null
    	// when none exists.
    	if (bls != null && bls.length > 0) {
    		previous = bls[0];
    	}
    	
    	return previous;
    }
    
    
    /**
     * @param buildLife - the build life the query is based around.
     * @param amount
     * @return the next amount of build lives after the passed build life.
     */
    public CodestationBuildLife[] restoreNextBuildLivesForProject(
            CodestationBuildLife buildLife,
            int amount) 
    throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(
                CodestationBuildLife.class, 
                "restoreNextBuildLivesForProject", 
                new Class[] { CodestationBuildLife.class, Integer.class }, 
                buildLife, 
                amount);
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        CodestationBuildLife[] result = (CodestationBuildLife[])
                scope.executeDelegate(delegate);
        
        return result;
    }


    /**
     * @param buildLife
     * @return a CodestationBuildLifeStatus[] for the specified CodestationBuildLife. May be empty, never
     *     null.
     * @throws PersistenceException
     */
    public CodestationBuildLifeStatus[] lazyRestoreStatusArrayForBuildLife(
    		CodestationBuildLife buildLife)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = null;
        CodestationBuildLifeStatus[] result = new CodestationBuildLifeStatus[0];
        // A build life that is still new has no stored statuses. It gets the empty array without a
        // query, so the result is never null from this branch.
        if (!buildLife.isNew()) {
            delegate = new GenericNonPersistentDelegate(
                CodestationBuildLife.class, 
                "restoreStatusArrayForBuildLife", 
                new Class[] { Handle.class }, 
                Handle.valueOf(buildLife));
            
            result = (CodestationBuildLifeStatus[])
                    scope.executeDelegate(delegate);
        }

        return result;
    }
}
