package com.melnevo.index.utils;

import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;

import java.util.Set;

/** Static helpers for commits that stem from uploads to the server rather than from a code repository. */
public class ExternalUploadUtils {

	/** The repository identifiers under which the server records uploads in the repository log. */
	private static final Set<String> UPLOAD_REPOSITORY_IDENTIFIERS = Set.of(
			FindingBlacklistChangeRetriever.FINDING_BLACKLIST_REPOSITORY_IDENTIFIER,
			ElementReviewChangeRetriever.REPOSITORY_IDENTIFIER, ExternalArchitectureUploadChangeRetriever.REPOSITORY_IDENTIFIER,
			PreCommitUploadChangeRetriever.REPOSITORY_IDENTIFIER);

	/**
	 * Returns whether a repository log entry with the given repository identifier stems from a code repository, i.e.
	 * not from an upload (finding blacklist, review, architecture or pre-commit uploads).
	 */
	public static boolean isCodeRepository(String repositoryIdentifier) {
		// The null check must come first because sets from Set.of throw on contains(null). Set.of
		// also rejects duplicate elements, so the four upload identifiers must differ or class
		// initialization fails.
		return repositoryIdentifier != null && !UPLOAD_REPOSITORY_IDENTIFIERS.contains(repositoryIdentifier);
	}
}
