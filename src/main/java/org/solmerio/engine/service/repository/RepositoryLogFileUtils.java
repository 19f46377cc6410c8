package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utilities for the log file endpoint of the repository service.
 */
public class RepositoryLogFileUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * For each entry in the given list of {@link RepositoryLogFileEntry}s with a uniform path, this looks up the
	 * corresponding history entry in the history index and returns a list of aggregates of the historic and repository
	 * log file entries.
	 */
	public static List<RepositoryLogFileHistoryEntry> augmentWithHistoryInformation(List<RepositoryLogFileEntry> entries,
			ElementHistoryIndex historyIndex) throws StorageException {
		List<String> uniformPaths = CollectionUtils.map(entries, RepositoryLogFileEntry::getUniformPath);
		// The lookup relies on the returned list being positionally aligned with uniformPaths, one
		// slot per path, with null where nothing was found.
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(uniformPaths);
		List<RepositoryLogFileHistoryEntry> result = new ArrayList<>();

		for (int i = 0; i < entries.size(); i++) {
			ElementHistoryEntry historyEntry = historyEntries.get(i);
			String uniformPath = uniformPaths.get(i);
			// A missing history entry is logged and the entry is dropped, so the result can be
			// shorter than the input and is not index-aligned with it.
			if (historyEntry == null) {
				LOGGER.error("No history entry found for " + uniformPath);
			} else {
				result.add(new RepositoryLogFileHistoryEntry(uniformPath, historyEntry));
			}
		}

		return result;
	}

	/**
	 * Applies the 'user data privacy' filter to a repository log, removing all entries not committed by the given user
	 * (based on their alias). This is done if a configuration is present that says non-admin users only see their own
	 * repository log and the current user also lacks the {@link EProjectPermission#VIEW_ALL_USER_DATA} in this project.
	 */
	public static <T extends RepositoryLogEntry> List<T> applyDataPrivacyFilterToLog(List<T> entries,
			GlobalStorageSystem globalStorageSystem, ServicePermissions permissions, User currentUser,
			UserAliasLookup userAliasLookup) throws StorageException {
		DataPrivacyOption dataPrivacyOption = DataPrivacyOption.getDataPrivacyOption(globalStorageSystem);
		// Filtering applies only when the option is set and the user lacks VIEW_ALL_USER_DATA; in
		// every other case the original list is returned unchanged.
		if (dataPrivacyOption.limitDevelopersLogToOwnCommits && !permissions
				.userHasProjectPermission(EProjectPermission.VIEW_ALL_USER_DATA)) {
			// Keeps an entry only if its author alias resolves to the current username. Authors
			// whose alias does not resolve are hidden from restricted users.
			return CollectionUtils.filter(entries,
					element -> currentUser.getUsername().equals(userAliasLookup.resolveAlias(element.getAuthor())));
		}
		return entries;
	}
}
