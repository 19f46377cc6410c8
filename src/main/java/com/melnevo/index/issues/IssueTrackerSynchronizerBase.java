package com.melnevo.index.issues;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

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
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for steps that retrieve issues from an external bug tracking or
 * requirements managements system, e.g. JIRA.<br>
 * 
 * All retrieved issues are stored in the issue index and the issue history
 * index. The step reports its results on a special branch.
 */
public abstract class IssueTrackerSynchronizerBase<T extends MelnevoIssue> extends PeriodicAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The system projects from which new issues should be imported */
	public static final String PROJECT_PARAMETER = "project";

	/** The custom fields that are of interest */
	public static final String CUSTOM_FIELD_PARAMETER = "custom-field";

	/** Initial timestamp parameter */
	public static final String INITIAL_TIMESTAMP_PARAMETER = "initial-timestamp";

	/** The connector id parameter. */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** The polling interval (in seconds) parameter. */
	public static final String POLLING_INTERVAL_SECONDS_PARAMETER = "polling-interval-seconds";

	/** The initial timestamp value */
	protected static final long INITIAL_TIMESTAMP_VALUE = -1;

	/** Prefix of the name of the branch the step reports its results on. */
	private static final String BRANCH_NAME_PREFIX = "-ignored-issue-reader-";

	/**
	 * The ID of the issue tracker connector for which to retrieve issues. The
	 * connector ID can be found in the project configuration.
	 */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	/** The custom fields that are of interest */
	@StepParameter(value = CUSTOM_FIELD_PARAMETER, optional = true)
	protected final PairList<String, Boolean> customFields = new PairList<>();

	/** The system projects from which new issues should be imported */
	@StepParameter(value = PROJECT_PARAMETER, optional = true)
	protected final Set<String> projects = new HashSet<>();

	/**
	 * The initial timestamp of the queried issues. Issues that were updated
	 * before this timestamp will <b>not</b> be included to the issue store.
	 */
	@StepParameter(value = INITIAL_TIMESTAMP_PARAMETER, optional = true)
	protected long initialTimestamp = INITIAL_TIMESTAMP_VALUE;

	/**
	 * The identifier of the account for the external system from which to load
	 * the issues.
	 */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	/**
	 * The global index containing all information about the available external
	 * credentials.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * Returns the external credentials of the configured account.
	 */
	private ExternalCredentials getExternalCredentials() throws RepositoryException {
		try {
			return this.externalCredentialsIndex
					.getExternalCredentials(this.accountIdentifier);
		} catch (StorageException e) {
			throw new RepositoryException("Account '" + this.accountIdentifier + "' does not exist.", e);
		}
	}

	/** The url of the external system */
	protected String url;

	/** The user name for accessing the external system */
	protected String userName;

	/** The password for accessing the external system */
	protected String password;

	/** The timestamp from which on issues are checked */
	protected long originalLastScanTimestamp = INITIAL_TIMESTAMP_VALUE;

	/** The timestamp of the newest issue */
	protected long newLastScanTimestamp = INITIAL_TIMESTAMP_VALUE;

	/** Whether any issues were reported during this run. */
	private boolean hadChanges = false;

	/**
	 * Returns the Issue index.
	 */
	protected abstract IssueIndexBase<T> getIssueIndex();

	/**
	 * Returns the IssueHistoryIndex.
	 */
	protected abstract IssueHistoryIndexBase<T> getIssueHistoryIndex();

	/**
	 * Mapping for loaded fields to {@link EKeyedObjectType}s. For each field
	 * name the first time the field name is mapped is kept; see
	 * {@link #addFieldTypeMapping(String, EKeyedObjectType)}.
	 */
	private final TreeMap<String, EKeyedObjectType> fieldTypeMapping = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Execute method.
	 */
	@Override
	protected CommitDescriptor executeAndReturnCommitResult() throws StorageException {
		loadLastScanTimestamp();

		// Non-alphanumeric characters are stripped from the account id, so for example "my-acct.1"
		// gives the branch suffix "myacct1"; different accounts that differ only in such
		// characters share a branch.
		String branchName = BRANCH_NAME_PREFIX + this.accountIdentifier.replaceAll("[^a-zA-Z0-9]", "");

		// Without a scheduling commit nothing is imported; only a hint on the reader branch is
		// returned, timestamped two milliseconds past the loaded scan start.
		if (getSchedulingCommit() == null) {
			// Without a scheduling commit, only a scheduling hint on the
			// issue reader branch is returned instead of importing issues.
			final var schedulingHint = new CommitDescriptor(branchName, originalLastScanTimestamp + 2);
			return new RichCommitDescriptor(schedulingHint, Collections.emptyList(),
					Collections.singletonList(schedulingHint), Collections.emptyList());
		}

		// Credential and tracker failures are only logged, not rethrown; issues reported before
		// the failure still count, so a partial import can still advance the timestamp below.
		try {
			initialize();
			retrieveAndReportUpdatedIssues(this.originalLastScanTimestamp);
		} catch (BugTrackerException e) {
			LOGGER.error("Error updating issues: " + e.getMessage(), e);
			if (e.getCause() != null) {
				LOGGER.error("Caused by : " + e.getCause().getMessage(), e.getCause());
			}
		} catch (RepositoryException e) {
			LOGGER.error("Error updating issues: " + e.getMessage(), e);
		}

		// Returning null when nothing was reported leaves the stored timestamp untouched, so the
		// next run starts from the same point.
		if (!hadChanges) {
			return null;
		}

		// The timestamp is saved only after issues were stored, so a failed run never skips
		// issues.
		setLastChangeTimestamp();

		return new CommitDescriptor(branchName, newLastScanTimestamp);
	}

	/**
	 * Store the last change timestamp.
	 */
	protected void setLastChangeTimestamp() throws StorageException {
		getIssueIndex().setLastChange(connectorId, this.newLastScanTimestamp);
	}

	/**
	 * Load the stored timestamp of the last check for updated issues.
	 */
	protected void loadLastScanTimestamp() throws StorageException {
		this.originalLastScanTimestamp = getIssueIndex().getLastChange(this.connectorId).orElse(this.initialTimestamp);
		// Must follow loading, since it compares the loaded value with the initial values.
		addOneSecondToTimestamp();
	}

	/**
	 * If a real previous scan timestamp exists, one second in milliseconds is
	 * added to it, so issues seen in the last scan are not queried again.
	 */
	protected void addOneSecondToTimestamp() {
		// The configured initial timestamp and the -1 default are used unchanged; only a timestamp
		// stored by an earlier run is advanced. For a stored value of 5000 the next query starts
		// at 6000.
		if (this.originalLastScanTimestamp != INITIAL_TIMESTAMP_VALUE
				&& this.originalLastScanTimestamp != this.initialTimestamp) {
			this.originalLastScanTimestamp += 1000;
		}
	}

	/**
	 * Takes all new and updated issues and stores them in the issue index and
	 * the issue history index.
	 */
	public void reportNewIssues(List<T> issues) throws StorageException {
		if (issues.isEmpty()) {
			return;
		}

		Map<String, T> latestIssueById = new HashMap<>();
		PairList<Long, T> timestampAndIssues = new PairList<>();
		// Sorting by update time ascending makes the last put per id the newest version, and gives
		// the history index its versions in time order.
		for (T issue : CollectionUtils.sort(issues, Comparator.comparingLong(MelnevoIssue::getUpdated))) {
			// Takes the maximum so the scan timestamp never moves backwards across several calls
			// in one run.
			this.newLastScanTimestamp = Math.max(issue.getUpdated(), this.newLastScanTimestamp);
			timestampAndIssues.add(issue.getUpdated(), issue);
			latestIssueById.put(issue.getId().toString(), issue);
		}

		storeNewIssues(latestIssueById, timestampAndIssues);
		hadChanges = true;
	}

	/**
	 * Stores the latest issues in the issue index and all issue versions, with
	 * the field type mappings, in the issue history index.
	 */
	protected void storeNewIssues(Map<String, T> latestIssueById,
			PairList<Long, T> timestampAndIssues) throws StorageException {
		// The issue index keeps only the newest version of each issue; the history index receives
		// all versions.
		getIssueIndex().setIssues(latestIssueById.values());
		// Mappings are handed over before storing so the history index can describe the fields of
		// these issues.
		getIssueHistoryIndex().getDescriber().addFieldTypeMappings(fieldTypeMapping);
		getIssueHistoryIndex().store(timestampAndIssues);
	}

	/**
	 * Initialises the importer. First it determines the needed credentials,
	 * then it calls {@link #init()}.
	 */
	protected void initialize() throws RepositoryException, BugTrackerException {
		ExternalCredentials externalCredentials = getExternalCredentials();
		// An empty URI stops initialization before init, so subclasses always see a non-empty url.
		if (StringUtils.isEmpty(externalCredentials.uri)) {
			throw new BugTrackerException("URL must not be empty in account " + this.accountIdentifier);
		}

		this.url = externalCredentials.uri;
		this.userName = externalCredentials.username;
		this.password = externalCredentials.password;

		init();
	}

	/**
	 * Sub classes must init their internal state in this method.
	 */
	protected abstract void init() throws BugTrackerException;

	/**
	 * Retrieves all updated and created issues from the external system.
	 * Implementations must call {@link #reportNewIssues} to store them in
	 * Melnevo's internal storage.
	 */
	protected abstract void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException;

	/**
	 * Filters out IssueIds that are already contained in the index.
	 *
	 * @return the unknown IssueIds
	 */
	public Set<MelnevoIssueId> filterToUnknownIssues(List<MelnevoIssueId> issueIds)
			throws StorageException {
		// Result is a set, so duplicate ids in the input appear at most once.
		return CollectionUtils.differenceSet(issueIds, getIssueIndex().getContainedKeys(issueIds));
	}

	/**
	 * Filters out external issue ids of this connector that are already
	 * contained in the index.
	 *
	 * @return the unknown external issue ids
	 */
	protected Set<String> filterToUnknownIssuesByExternalId(Collection<String> externalIssueIds) throws StorageException {
		// External ids are scoped to this step's connector; the same external id under another
		// connector does not count as known.
		List<MelnevoIssueId> tsIssues = externalIssueIds.stream()
				.map(id -> new MelnevoIssueId(this.connectorId, id))
				.collect(Collectors.toList());
		return filterToUnknownIssues(tsIssues)
				.stream()
				.map(MelnevoIssueId::getExternalId)
				.collect(Collectors.toSet());
	}

	/**
	 * Adds a mapping between a field name and the corresponding
	 * {@link EKeyedObjectType}. If the field name already has a mapping, it is not
	 * replaced with the new one.
	 *
	 * @param name the name of the field.
	 * @param type the type of the field.
	 */
	protected void addFieldTypeMapping(String name, EKeyedObjectType type) {
		// The map compares names ignoring case, so "Status" and "status" share one entry and the
		// first type added wins.
		if (!fieldTypeMapping.containsKey(name)) {
			fieldTypeMapping.put(name, type);
		}
	}

	/**
	 * Adds a multiple field name to type mappings, i.e, calls
	 * {@link #addFieldTypeMapping(String, EKeyedObjectType)} for each field type pair provided.
	 *
	 * @param fieldTypeMapping the field type mappings to be added.
	 */
	protected void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
		for (String field : fieldTypeMapping.keySet()) {
			addFieldTypeMapping(field, fieldTypeMapping.get(field));
		}
	}

	/** Returns an unmodifiable view of the field type mapping */
	public UnmodifiableMap<String, EKeyedObjectType> getFieldTypeMapping() {
		return new UnmodifiableMap<>(fieldTypeMapping);
	}

	/** Returns the connector id */
	public String getConnectorId() {
		return connectorId;
	}

}
