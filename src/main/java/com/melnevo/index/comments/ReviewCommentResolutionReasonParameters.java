/*
 * Bundles the indexes, alias lookup, project ID and base URL that resolution-reason review
 * comments need. The static create method is the only way to build an instance, because the
 * constructor is private. It opens every index from the project storage system before the object
 * is built. The tracked-findings and blacklist indexes are read as of the given commit, while the
 * repository log index is opened without a history option. Any storage failure while opening
 * surfaces as a StorageException from create.
 */
package com.melnevo.index.comments;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Parameters for review comments about resolution reasons.
 */
public class ReviewCommentResolutionReasonParameters {
	/** Index of tracked findings by their ID. */
	public final TrackedFindingsByIdIndex trackedFindingsByIdIndex;
	/** Used to look up information about commits. */
	public final RepositoryLogIndex logIndex;
	/** Index of blacklisted findings. */
	public final FindingBlacklistIndex findingBlacklistIndex;
	/** Public project ID for linking to TS. */
	public final PublicProjectId publicProjectId;
	/** Base URL for linking to TS. */
	public final String baseUrl;
	/** For resolving user aliases. */
	public final UserAliasLookup userAliasLookup;

	/**
	 * The constructor only stores its arguments; all index opening happens in create, and all
	 * fields are final once set here.
	 */
	private ReviewCommentResolutionReasonParameters(TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			RepositoryLogIndex logIndex,
			FindingBlacklistIndex findingBlacklistIndex,
			PublicProjectId publicProjectId, String baseUrl,
			UserAliasLookup userAliasLookup) {
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.logIndex = logIndex;
		this.findingBlacklistIndex = findingBlacklistIndex;
		this.publicProjectId = publicProjectId;
		this.baseUrl = baseUrl;
		this.userAliasLookup = userAliasLookup;
	}

	/** Creates an instance of this class for the given parameters. */
	public static ReviewCommentResolutionReasonParameters create(String baseUrl, PublicProjectId projectId,
			CommitDescriptor commit,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// The same read option is shared by the two finding-related indexes, so both see the state
		// at the given commit.
		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(commit);
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = projectStorageSystem
				.openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		// The alias lookup comes from the global storage system, not the project one, unlike the
		// three indexes.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
		// A null history option is passed here, so unlike the other two indexes this one is not
		// tied to the commit.
		RepositoryLogIndex logIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		FindingBlacklistIndex findingBlacklistIndex = projectStorageSystem
				.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption);
		// The project ID and base URL are stored as given; create does not check or change them.
		return new ReviewCommentResolutionReasonParameters(trackedFindingsByIdIndex, logIndex, findingBlacklistIndex,
				projectId, baseUrl, userAliasLookup);
	}

}
