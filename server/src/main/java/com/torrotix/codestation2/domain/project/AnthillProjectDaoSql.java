/*
 * Restores an AnthillProject by id. The id is treated as a build profile id, the profile is loaded
 * through BuildProfileFactory, and the result is wrapped in a new AnthillProject.
 */
package com.torrotix.codestation2.domain.project;

import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.BuildProfileFactory;

public class AnthillProjectDaoSql extends DaoSql {
	
	

	@Override
	public Persistent restore(Long id) throws PersistenceException {
		Persistent result = null;
		if(id != null) {
            BuildProfile profile = BuildProfileFactory
                    .getInstance().restore(id);
			// This check is needed because the AnthillProject constructor throws on a null
			// profile; a missing profile or a null id gives null instead.
			if (profile != null) {
			    result = new AnthillProject(profile);
			}
		}
		
		return result;
	}
}
