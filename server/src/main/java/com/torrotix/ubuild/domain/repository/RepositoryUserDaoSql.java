/*
 * Maps repository users to SQL rows through named statements that the parent class supplies. A row
 * holds four columns in order: id, version, name and repository id. Insert and update write them
 * with optimistic versioning. The restore methods read one row per call, rebuilding a user whose
 * name and repository handle are injected through field metadata rather than through setters.
 */
package com.torrotix.ubuild.domain.repository;

import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class RepositoryUserDaoSql extends DaoSql {
	/**
	 * Statement keys; the lookup methods below pass the same strings literally to getStatement.
	 */
	static final String RESTORE_FOR_REPO_AND_NAME = "RESTORE_FOR_REPO_AND_NAME";
	static final String RESTORE_ALL_FOR_REPO = "RESTORE_ALL_FOR_REPO";

	public void insert(Persistent target) throws PersistenceException {
		RepositoryUser user = (RepositoryUser) target;

		long id = target.getId();
		long ver = target.getVer();
		PreparedStatement stmt = null;
		int col = 0;

		try {
			stmt = getConnection().prepareStatement(getStatement("INSERT"));

			col++;
			stmt.setLong(col, id);

			col++;
			stmt.setLong(col, ver);

			col++;
			stmt.setString(col, user.getName());

			col++;
			// Dereferences the repository, loading it if the user holds only a handle, so the user
			// must have a repository set before insert.
			stmt.setLong(col, user.getRepository().getId());

			stmt.executeUpdate();
		} catch (Exception e) {
			throw new PersistenceException("Error storing object in database", e);
		} finally {
			close(stmt);
		}
	}

	public void update(Persistent target) throws PersistenceException {
		long id = target.getId();
		long oldVer = target.getVer();
		// Optimistic locking: the UPDATE matches both id and old version, so a row at version 3
		// changes only if the user still holds 3, and it then becomes 4.
		long newVer = oldVer + 1;

		PreparedStatement stmt = null;
		int updateCount = 0;
		int col = 0;

		try {
			stmt = getConnection().prepareStatement(getStatement("UPDATE"));

			col++;
			stmt.setLong(col, newVer);

			col++;
			stmt.setString(col, target.getName());

			col++;
			stmt.setLong(col, id);

			col++;
			stmt.setLong(col, oldVer);

			updateCount = stmt.executeUpdate();

			// Zero rows means another writer changed the version or the row is gone; the catch
			// below wraps this as a PersistenceException and the in-memory version stays
			// unchanged.
			if (updateCount == 0) {
				throw new ConcurrentModificationException();
			} else {
				target.setVer(newVer);
			}
		} catch (Exception e) {
			throw new PersistenceException("Error updating object in database", e);
		} finally {
			close(stmt);
		}
	}

	public Persistent restore(ResultSet rs) throws PersistenceException {
		Persistent result = null;

		try {
			// Advances the cursor by exactly one row, so each call returns the next user, or null
			// once the rows run out.
			if (rs.next()) {
				int col = 0;

				col++;
				Long id = rs.getLong(col);

				col++;
				long ver = rs.getLong(col);

				col++;
				String name = rs.getString(col);

				col++;
				long repoId = rs.getLong(col);
				Handle repositoryHandle = new Handle(Repository.class, Long.valueOf(repoId));

				// Passing false marks the user as already stored; name and handle are injected
				// directly so that setName's dirty marking is not triggered.
				result = new RepositoryUser(false);
				result.setId(id);
				result.setVer(ver);

				ClassMetaData md = ClassMetaData.get(result.getClass());
				FieldMetaData fmd = null;

				fmd = md.getFieldMetaData("name");
				fmd.injectValue(result, name);

				fmd = md.getFieldMetaData("repositoryHandle");
				fmd.injectValue(result, repositoryHandle);
			}
		} catch (Exception e) {
			throw new PersistenceException("Error restoring object from database", e);
		}

		return result;
	}

	public Persistent restoreForRepositoryAndName(Long repoId, String name)
			throws PersistenceException {
		Persistent result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// A null name skips the query and returns null.
		if (name != null) {
			try {
				stmt = getConnection().prepareStatement(getStatement("RESTORE_FOR_REPO_AND_NAME"));
				stmt.setLong(1, repoId);
				stmt.setString(2, name);
				rs = stmt.executeQuery();
				result = restore(rs);
			} catch (Exception e) {
				throw new PersistenceException("Error restoring object from database", e);
			} finally {
				close(rs, stmt);
			}
		}

		return result;
	}

	public Persistent[] restoreAllForRepository(Long repoId) throws PersistenceException {
		ArrayList resultList = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL_FOR_REPO"));
			stmt.setLong(1, repoId);
			rs = stmt.executeQuery();
			Persistent target;
			// restore returns null at the end of the result set, which ends the loop.
			while ((target = restore(rs)) != null) {
				resultList.add(target);
			}
		} catch (Exception e) {
			throw new PersistenceException("Error restoring object from database", e);
		} finally {
			close(rs, stmt);
		}

		Persistent[] result = new Persistent[resultList.size()];
		resultList.toArray(result);
		return result;
	}
}
