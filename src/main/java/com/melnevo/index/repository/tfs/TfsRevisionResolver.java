package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.index.repository.IRevisionResolver;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resolves TFS (TFVC) changeset numbers to commit descriptors: the timestamp is the check-in time of the changeset,
 * the branch (with branch analysis) the branch folder its changes lie in, otherwise the connector's default branch.
 */
public class TfsRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The credentials of the account (server URI, user and password). */
	private final ExternalCredentials credentials;

	/** Whether branches are analyzed (then each branch is a folder below the branch lookup paths). */
	private final boolean branchingEnabled;

	/** The project path (path suffix), e.g. {@code $/Project/}. */
	private final String projectPath;

	/** The folders (relative to the project path) in which branch folders are looked up. */
	private final List<String> branchLookupPaths;

	/** The branch of all changesets without branch analysis. */
	private final String defaultBranchName;

	/**
	 * Constructor.
	 *
	 * @param branchLookupPaths
	 *            the text of the "Branch lookup paths" option (values separated by commas or lines), may be null.
	 * @param defaultBranchName
	 *            the "Default branch name" option; if null or empty, the default branch of the non-branched mode.
	 */
	public TfsRevisionResolver(ExternalCredentials credentials, boolean branchingEnabled, String projectPath,
			String branchLookupPaths, String defaultBranchName) {
		this.credentials = credentials;
		this.branchingEnabled = branchingEnabled;
		this.projectPath = StringUtils.ensureEndsWith(StringUtils.emptyIfNull(projectPath),
				TfsRepositoryUtils.SEPARATOR);
		this.branchLookupPaths = CollectionOptionDescriptorBase.parseStringToListOfStrings(branchLookupPaths);
		this.defaultBranchName = StringUtils.isEmpty(defaultBranchName)
				? TfsRepositoryConnectorDescriptor.DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE : defaultBranchName;
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) {
		if (credentials == null || revision == null) {
			return Optional.empty();
		}
		int changesetId;
		try {
			changesetId = Integer.parseInt(StringUtils.stripPrefix(revision.trim(), "C"));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}

		try (TfsConnection connection = new TfsConnection(credentials)) {
			Changeset changeset = connection.getVersionControlClient().getChangeset(changesetId);
			if (changeset == null || changeset.getDate() == null) {
				return Optional.empty();
			}
			long timestamp = changeset.getDate().getTimeInMillis();
			if (!branchingEnabled) {
				return Optional.of(new CommitDescriptor(defaultBranchName, timestamp));
			}
			return findBranchName(changeset).map(branchName -> new CommitDescriptor(branchName, timestamp));
		} catch (RuntimeException e) {
			LOGGER.warn("Could not resolve changeset " + revision + " in TFS repository at " + credentials.uri + ": "
					+ e.getMessage(), e);
			return Optional.empty();
		}
	}

	/** Returns the branch folder that the first change below the project path lies in. */
	private Optional<String> findBranchName(Changeset changeset) {
		if (changeset.getChanges() == null) {
			return Optional.empty();
		}
		for (Change change : changeset.getChanges()) {
			if (change.getItem() == null) {
				continue;
			}
			Optional<String> branchName = TfsRepositoryUtils.findBranchName(change.getItem().getServerItem(),
					projectPath, branchLookupPaths);
			if (branchName.isPresent()) {
				return branchName;
			}
		}
		return Optional.empty();
	}
}
