// Stand-in for the host engine's org.solmerio.engine.index.repository.base.RepositoryConnectionBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.base;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Base class of repository connections: holds the connector's settings (identifier, default branch, code and branch
 * patterns, analyzed time frame) and turns the configured start and end (a date or a revision) into timestamps.
 */
public abstract class RepositoryConnectionBase implements IRepositoryConnection {

	/** Identifies the connection (the connector) within the project. */
	protected final String connectionIdentifier;

	/** The name of the default branch. */
	protected final String defaultBranchName;

	/** The patterns of the code files. */
	protected final IncludeExcludeAntPatternSupport codePatternSupport;

	/** The patterns of the test code files. */
	protected final IncludeExcludeAntPatternSupport testCodePatternSupport;

	/** The configured start of the analysis: a date (yyyy-MM-dd[THH:mm[:ss]]) or a revision; may be empty. */
	protected final String startDateOrRevision;

	/** The configured end of the analysis: a date or a revision; may be empty. */
	protected final String endDateOrRevision;

	/** Whether all branches (not only the default branch) are analyzed. */
	protected final boolean branchingEnabled;

	/** The patterns of the analyzed branch names. */
	protected final IncludeExcludeRegexSupport branchPatternSupport;

	/** Constructor. */
	protected RepositoryConnectionBase(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport) {
		this.connectionIdentifier = connectionIdentifier;
		this.defaultBranchName = defaultBranchName;
		this.codePatternSupport = codePatternSupport;
		this.testCodePatternSupport = testCodePatternSupport;
		this.startDateOrRevision = startDateOrRevision;
		this.endDateOrRevision = endDateOrRevision;
		this.branchingEnabled = branchingEnabled;
		this.branchPatternSupport = branchPatternSupport;
	}

	/** Returns the name of the default branch. */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Returns whether all branches are analyzed. */
	public boolean isBranchingEnabled() {
		return branchingEnabled;
	}

	/** Returns the timestamp of the revision, if the repository knows it. */
	protected abstract Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException;

	/** Sets the branches of the commit tree that still exist in the repository; by default there is nothing to set. */
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		// connections that know their live branches override this
	}

	/** Returns whether the path is a code file of the connector. */
	public boolean isIncluded(String path) {
		return codePatternSupport == null || codePatternSupport.isIncluded(path);
	}

	/** Expands the commit tree until it holds all commits of the repository (or an expansion does no more work). */
	public void expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		CommitTreeExpansionResult result;
		do {
			result = expandCommitTreeNodes(commitTree);
		} while (!result.isFullyExpanded() && result.hasPerformedActualWork());
	}

	/** Returns whether the branch matches the branch patterns (all branches do if there are none). */
	protected boolean isBranchNameIncluded(String branchName) {
		return branchPatternSupport == null || branchPatternSupport.isIncluded(branchName);
	}

	/** Returns whether the branch is the default branch or (with branching enabled) matches the branch patterns. */
	protected boolean isBranchNameIncludedOrDefaultBranch(String branchName) {
		if (branchName.equals(defaultBranchName)) {
			return true;
		}
		return branchingEnabled && (branchPatternSupport == null || branchPatternSupport.isIncluded(branchName));
	}

	/**
	 * Returns the timestamp of the date or revision: a date is its start of day (local time); an empty value gives the
	 * default.
	 */
	protected long getTimestampForDateOrRevision(String dateOrRevision, long defaultTimestamp)
			throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultTimestamp, false);
	}

	/**
	 * Returns the timestamp of the date or revision as the end of a time frame: a date without time is its end of day
	 * (local time); an empty value gives the default.
	 */
	protected long getTimestampForEndDateOrRevision(String dateOrRevision, long defaultTimestamp)
			throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultTimestamp, true);
	}

	private long getTimestamp(String dateOrRevision, long defaultTimestamp, boolean endOfDay)
			throws RepositoryException {
		if (dateOrRevision == null || dateOrRevision.isBlank()) {
			return defaultTimestamp;
		}
		String value = dateOrRevision.trim();
		ZoneId zone = ZoneId.systemDefault();
		try {
			LocalDate date = LocalDate.parse(value);
			if (endOfDay) {
				return date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
			}
			return date.atStartOfDay(zone).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			// not a plain date
		}
		try {
			return LocalDateTime.parse(value).atZone(zone).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			// not a date and time: a revision
		}
		return convertRevisionToTimestamp(value).orElseThrow(
				() -> new RepositoryException("Unknown revision '" + value + "' in " + connectionIdentifier));
	}

	/** Returns the content of the file at the path in the revision. */
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return getContent(List.of(path), revision).get(0);
	}

	/** Returns the contents of the files at the paths in the revision, read one by one. */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		List<byte[]> contents = new ArrayList<>(paths.size());
		for (String path : paths) {
			contents.add(getContent(path, revision));
		}
		return contents;
	}

	/** Closes the connection; there is nothing to close by default. */
	@Override
	public void close() throws RepositoryException {
		// nothing to release by default
	}
}
