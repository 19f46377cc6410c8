package com.melnevo.index.issues;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.issue.IssueHistoryIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for issue synchronizers from bug trackers. Its task is to read
 * issues from the issue tracker and persist them in the issue index and issue
 * history index.
 * 
 * @param <T>
 *            MelnevoIssue implementation
 */
public abstract class IssueTrackerSynchronizerBase<T extends MelnevoIssue>
		extends PeriodicAnalysisStepBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The optional project parameter. */
	public static final String PROJECT_PARAMETER = "project";

	/** The optional custom field parameter. */
	public static final String CUSTOM_FIELD_PARAMETER = "custom-field";

	/** The optional initial timestamp parameter. */
	public static final String INITIAL_TIMESTAMP_PARAMETER = "initial-timestamp";

	/**
	 * The timestamp value indicating that the scan has not yet been executed.
	 */
	protected static final long INITIAL_TIMESTAMP_VALUE = -1L;

	/** Prefix for the branch name. */
	private static final String BRANCH_NAME_PREFIX = "-ignored-issue-reader-";

	/**
	 * The custom fields that should be included in the issues. This is a
	 * pair-sequence of [custom-field-name, expand-user-content].
	 */
	@StepParameter(value = CUSTOM_FIELD_PARAMETER, optional = true)
	protected final PairList<String, Boolean> customFields = new PairList<>();

	/** Projects to extract from the issue tracker. */
	@StepParameter(value = PROJECT_PARAMETER, optional = true)
	protected final Set<String> projects = new HashSet<>();

	/**
	 * The timestamp of the first issue to retrieve.
	 */
	@StepParameter(value = INITIAL_TIMESTAMP_PARAMETER, optional = true)
	protected long initialTimestamp = INITIAL_TIMESTAMP_VALUE;

	/** The name of the issue tracker account. */
	@StepParameter(value = "account-identifier")
	private String accountIdentifier;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** The URL of the issue tracker. */
	protected String url;

	/** The login name for the issue tracker. */
	protected String userName;

	/** The password for the issue tracker. */
	protected String password;

	/** The last scan timestamp loaded from the index, from which changes are read. */
	protected long originalLastScanTimestamp = -1;

	/** The new timestamp that is stored in the index after the execution. */
	protected long newLastScanTimestamp = -1;

	/**
	 * Flag determining if any update to the issues were made during the last
	 * execution.
	 */
	private boolean hadChanges = false;

	/** Field types mapping. */
	private TreeMap<String, EKeyedObjectType> fieldTypeMapping = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/** Returns the external credentials needed for the config */
	private ExternalCredentials getExternalCredentials()
			throws RepositoryException {
		try {
			ExternalCredentials externalCredentials = externalCredentialsIndex
					.getExternalCredentials(accountIdentifier);
			return externalCredentials;
		} catch (StorageException e) {
			throw new RepositoryException("Account '" + accountIdentifier + "' does not exist.", e);
		}
	}

	protected CommitDescriptor executeWithCommitResult() throws StorageException {

		loadLastScanTimestamp();

		// Only letters and digits of the account identifier are kept, so two accounts that differ
		// only in other characters share the same branch name.
		String branchName = BRANCH_NAME_PREFIX + accountIdentifier.replaceAll("[^a-zA-Z0-9]", "");

		// without a scheduling commit, return only a scheduling hint
		if (getSchedulingCommit() == null) {
			// add 2 milliseconds to the last scan timestamp
			CommitDescriptor schedulingHint = new CommitDescriptor(branchName, originalLastScanTimestamp + 2);
			return new RichCommitDescriptor(schedulingHint, Collections.emptyList(),
					Collections.singletonList(schedulingHint), Collections.emptyList());
		}

		// Errors from the tracker or from the account lookup are only logged. Issues already
		// reported before the failure still set hadChanges and still lead to a commit below.
		try {
			initialize();
			retrieveAndReportUpdatedIssues(originalLastScanTimestamp);
		} catch (BugTrackerException | RepositoryException e) {
			LOGGER.error("Error updating issues: " + e.getMessage(), e);
		}

		// no changes, no commit
		if (!hadChanges) {
			// A null result means no commit, and the stored last-change timestamp is left
			// unchanged.
			return null;
		}

		// This is only reached after at least one non-empty report, so newLastScanTimestamp holds
		// the newest update time seen.
		setLastChangeTimestamp();

		// the commit timestamp is the newest update timestamp of the issues
		return new CommitDescriptor(branchName, newLastScanTimestamp);
	}

	/**
	 * Stores the new last scan timestamp in the issue index.
	 **/
	protected void setLastChangeTimestamp() throws StorageException {
		getIssueIndex().setLastChangeTimestamp(newLastScanTimestamp);
	}

	/**
	 * Load the last update timestamp from the issue index.
	 * 
	 * @throws StorageException
	 */
	protected void loadLastScanTimestamp() throws StorageException {
		// The stored timestamp wins over the configured initial one. On the first run nothing is
		// stored, so the initial timestamp is used, which may itself be -1.
		originalLastScanTimestamp = getIssueIndex().getLastChangeTimestamp().orElse(initialTimestamp);
		addOneSecondToTimestamp();
	}

	/**
	 * Adds one second to the loaded timestamp, unless it is the initial value or
	 * the configured initial timestamp.
	 */
	protected void addOneSecondToTimestamp() {
		// Only a timestamp read back from the index is pushed one second forward, so issues
		// updated exactly at the last scan are not read again. The -1 sentinel and the configured
		// start are kept unchanged, so the first run still reads from its start.
		if (originalLastScanTimestamp != INITIAL_TIMESTAMP_VALUE && originalLastScanTimestamp != initialTimestamp) {
			// increment by one second in milliseconds
			originalLastScanTimestamp += 1000;
		}
	}

	/**
	 * Stores a list of new issues in the issue index and issue history index.
	 * In addition, it also updates the new last scan timestamp when storing
	 * the issues.
	 * 
	 * @param issues
	 *            list of new issues in the issue index and issue history index.
	 * @throws StorageException
	 */
	public void reportNewIssues(List<T> issues) throws StorageException {

		if (issues.isEmpty()) {
			return;
		}

		Map<String, T> latestIssueById = new HashMap<>();
		PairList<Long, T> timestampAndIssues = new PairList<>();

		// Sorting by update time makes later updates of the same id overwrite earlier ones in
		// latestIssueById. It also gives the history index its entries in time order.
		for (T issue : CollectionUtils.sort(issues, Comparator.comparingLong(MelnevoIssue::getUpdated))) {

			// newLastScanTimestamp only grows during a run, and it starts from -1.
			newLastScanTimestamp = Math.max(issue.getUpdated(), newLastScanTimestamp);
			timestampAndIssues.add(issue.getUpdated(), issue);
			latestIssueById.put(issue.getId(), issue);
		}

		storeNewIssues(latestIssueById, timestampAndIssues);
		// An empty list returns early and never sets this flag.
		hadChanges = true;
	}

	/** Return the issue index. */
	protected abstract IssueIndexBase<T> getIssueIndex();

	/** Return the issue history index. */
	protected abstract IssueHistoryIndexBase<T> getIssueHistoryIndex();

	/**
	 * Stores the updates in the issue and history index.
	 */
	protected void storeNewIssues(Map<String, T> latestIssueById, PairList<Long, T> timestampAndIssues)
			throws StorageException {

		// The issue index gets only the latest version of each id, while the history index below
		// gets every version.
		getIssueIndex().setValues(new PairList<>(latestIssueById));

		// pass the collected field type information to the history index
		getIssueHistoryIndex().getDescriber().addFieldTypeMappings(fieldTypeMapping);
		getIssueHistoryIndex().store(timestampAndIssues);
	}

	/**
	 * Reads URL, user name and password from the account credentials and
	 * initializes the synchronizer.
	 */
	private void initialize() throws RepositoryException, BugTrackerException {
		ExternalCredentials externalCredentials = getExternalCredentials();
		if (StringUtils.isEmpty(externalCredentials.uri)) {
			throw new BugTrackerException("URL must not be empty in account " + accountIdentifier);
		}
		url = externalCredentials.uri;
		userName = externalCredentials.username;
		password = externalCredentials.password;

		init();
	}

	/**
	 * Initializes the synchronizer. Is called before
	 * {@link #retrieveAndReportUpdatedIssues(long)}.
	 */
	protected abstract void init() throws BugTrackerException;

	/**
	 * Load the changed issues since a given timestamp from the bugtracker.
	 * 
	 * @param originalLastScanTimestamp
	 *            last scan period
	 */
	protected abstract void retrieveAndReportUpdatedIssues(long originalLastScanTimestamp)
			throws BugTrackerException, StorageException;

	/** Returns all issue ids of the given list that are not in the issue index yet. */
	public Set<String> filterToUnknownIssues(List<String> issueIds) throws StorageException {
		// The result holds the given ids whose keys are not yet in the issue index. Duplicates in
		// the input collapse.
		return CollectionUtils.differenceSet(issueIds, getIssueIndex().getContainedKeys(issueIds));
	}

	/** Adds the type mapping for a field, unless one is already present. */
	protected void addFieldTypeMapping(String name, EKeyedObjectType type) {
		// The first type registered for a name wins. Names are compared without regard to case, so
		// "Foo" and "foo" count as one field.
		if (!fieldTypeMapping.containsKey(name)) {
			fieldTypeMapping.put(name, type);
		}
	}

	/** Adds the type mappings for the given fields. */
	protected void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
		for (String field : fieldTypeMapping.keySet()) {
			addFieldTypeMapping(field, fieldTypeMapping.get(field));
		}
	}

	/** Returns the collected field type mapping. */
	public UnmodifiableMap<String, EKeyedObjectType> getFieldTypeMapping() {
		return new UnmodifiableMap<>(fieldTypeMapping);
	}
}
