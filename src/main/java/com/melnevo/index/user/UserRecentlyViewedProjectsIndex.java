package com.melnevo.index.user;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Store the projects a user has most recently viewed.
 */
@Index(name = UserRecentlyViewedProjectsIndex.NAME, options = EStorageOption.BACKUP)
public class UserRecentlyViewedProjectsIndex extends UserRecentActivityIndexBase implements IGlobalIndex {

	/** Index name */
	public static final String NAME = "user-recently-viewed-projects";

	/** Constructor */
	public UserRecentlyViewedProjectsIndex(IStore store) {
		super(store);
	}

	/** Register that a project was viewed. */
	public void registerProjectViewed(String username, String projectAliasOrId) throws StorageException {
		// Aliases and ids are stored as given, so the same project under an alias and under its id
		// counts as two entries.
		registerItemViewed(username, projectAliasOrId);
	}

	/**
	 * Returns a list of all projects, in descending order of time of last view, whose view is registered.
	 */
	public List<String> getRecentProjectsAliases(String username) throws StorageException {
		// This is a global index, so the list covers all projects. The most recent view comes
		// first.
		return getRecentItems(username);
	}
}
