/*
 * Turns a Git connector descriptor into connector parameters and opens connections to the
 * repository. The descriptor constructor copies code, test-code and branch patterns, default
 * branch, path suffix and polling interval into the shared baseParameters. It copies submodule,
 * SSH key and important-branch settings into gitParameters, and createConnection reads both
 * fields. createConnection takes the account's external credentials, builds the checkout URI from
 * the account URI plus the path suffix, resolves an optional SSH private key from the server
 * options, and hands everything to a new GitRepositoryConnection. Storage and URI failures are
 * rewrapped as RepositoryException or ProjectConfigurationException.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Optional;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.RepositoryCloneOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads changes from a Git repository.
 */
public class GitRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/**
	 * Additional parameter step bean.
	 */
	@StepParameterObject
	protected GitRepositoryConnectorParameterStep gitParameters = new GitRepositoryConnectorParameterStep();

	/**
	 * Empty constructor for super constructor only.
	 */
	public GitRepositoryConnector() {
		// nothing to do
	}

	/**
	 * Constructor used for creating connectors in code that need no access tokens, postponed rollbacks or branch
	 * pointers.
	 */
	public GitRepositoryConnector(GitRepositoryConnectorDescriptor gitConnectorDescriptor,
								  GitRepositoryInfoIndex infoIndex, ServerOptionIndex serverOptionIndex) {
		// Passes null for the access token index, postponed rollback index and branching layer, so
		// connectors built this way carry none of those indexes in their Git parameters.
		this(gitConnectorDescriptor, infoIndex, serverOptionIndex, null, null, null);
	}

	/**
	 * Constructor used for creating connectors in code.
	 */
	public GitRepositoryConnector(GitRepositoryConnectorDescriptor gitConnectorDescriptor,
								  GitRepositoryInfoIndex infoIndex, ServerOptionIndex serverOptionIndex,
								  AccessTokenIndex accessTokenIndex, PostponedRollbackIndex postponedRollbackIndex,
								  IBranchingLayer branchPointerIndexBranchingLayer) {
		// The pattern lists are read straight from the descriptor's public fields, so they must
		// already hold their final values when this constructor runs.
		baseParameters = RepositoryConnectorBaseParameterStep.builder(gitConnectorDescriptor.getConnectorIdentifier
						(), gitConnectorDescriptor.getDefaultBranchName())
				.withCodePattern(new IncludeExcludeAntPatternSupport
						(gitConnectorDescriptor.codeIncludePatterns,
								gitConnectorDescriptor.codeExcludePatterns))
				.withTestCodePattern(new IncludeExcludeAntPatternSupport
						(gitConnectorDescriptor.testCodeIncludePatterns,
								gitConnectorDescriptor.testCodeExcludePatterns))
				.withBranchPattern(gitConnectorDescriptor.branchIncludePatterns,
						gitConnectorDescriptor.branchExcludePatterns)
				.withBranchingEnabled(gitConnectorDescriptor.branchingEnabled)
				.withPathSuffix(gitConnectorDescriptor.getPathSuffix())
				.withPollingIntervalSeconds(gitConnectorDescriptor.pollingIntervalSeconds).build();

		// The account identifier selects the external credentials read in createConnection and is
		// quoted in the private-key lookup error.
		accountIdentifier = gitConnectorDescriptor.getAccountIdentifier();
		gitParameters = GitRepositoryConnectorParameterStep.builder(serverOptionIndex, accessTokenIndex, infoIndex,
						postponedRollbackIndex, branchPointerIndexBranchingLayer)
				.withIsIncludeSubModules(gitConnectorDescriptor.isIncludeSubModules())
				.withSshKeyIdentifier(gitConnectorDescriptor.getPrivateKeyId())
				.withSubModuleRecursionDepth(gitConnectorDescriptor.getSubModuleRecursionDepth())
				.withImportantBranchPatterns(gitConnectorDescriptor.importantBranchPatterns).build();
	}

	/** {@inheritDoc} */
	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor) throws RepositoryException {

		// The account's uri, username and password all come from this one lookup and feed the new
		// connection.
		ExternalCredentials externalCredentials = getExternalCredentials();

		try {
			return new GitRepositoryConnection(baseParameters, gitParameters, getRepositoryUri(externalCredentials.uri,
					baseParameters.getPathSuffix()), externalCredentials.username, externalCredentials.password,
					getPrivateKeyOption());
		} catch (ProjectConfigurationException e) {
			// A malformed URI surfaces from getRepositoryUri as ProjectConfigurationException and
			// is rewrapped, so callers only handle RepositoryException.
			throw new RepositoryException(e);
		}
	}

	/** Resolves the private key, which is empty if not configured. */
	protected Optional<GitPrivateKeyOption> getPrivateKeyOption() throws RepositoryException {
		// Delegates with this connector's own server option index and configured SSH key id.
		return getPrivateKeyOption(gitParameters.getServerOptionIndex(), gitParameters.getSshKeyIdentifier(),
				accountIdentifier);
	}

	/** Resolves the private key, which is empty if not configured. */
	public static Optional<GitPrivateKeyOption> getPrivateKeyOption(ServerOptionIndex serverOptionIndex,
																	String sshKeyIdentifier,
																	String accountIdentifier) throws RepositoryException {
		// An empty key id means no key is configured, so no lookup is made and the result is an
		// empty Optional.
		if (StringUtils.isEmpty(sshKeyIdentifier)) {
			return Optional.empty();
		}

		try {
			// The key is fetched from the multi-valued server options in the 'git.privatekey'
			// group by its id; a StorageException from the lookup becomes a RepositoryException.
			return Optional.of(ServerOptionRegistry.getInstance().
					getServerMultiOption("git.privatekey", sshKeyIdentifier, GitPrivateKeyOption.class,
							serverOptionIndex));
		} catch (StorageException e) {
			throw new RepositoryException("No SSH Key setting found with the id '" + accountIdentifier +
					"'. Were they deleted?", e);
		}
	}

	/** Gets the configured working directory for repositories. */
	protected Path getRepositoryCloneDirectory() throws RepositoryException {
		try {
			return RepositoryCloneOption.getRepositoryCloneDirectory(gitParameters.getServerOptionIndex());
		} catch (StorageException e) {
			throw new RepositoryException(
					"No working directory configured. Please configure one under Admin > Settings", e);
		}
	}

	/**
	 * Computes the repository uri that should be checked out for the given (raw) uri and optional path suffix.
	 */
	public static URI getRepositoryUri(String uri, String pathSuffix) throws ProjectConfigurationException {
		// The suffix is appended first and the whole string is rewritten before protocol
		// detection, so detection sees the rewritten form.
		String combinedUri = concatenateUriAndPathSuffix(uri, pathSuffix);
		String newUri = GitUtils.rewriteGitAtUrl(combinedUri);

		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(newUri);
		try {
			// A string with no recognised protocol prefix that names an existing path is treated
			// as a local repository: '/srv/repo' gets the FILE prefix prepended before conversion.
			if (protocol.isEmpty() && new File(newUri).exists()) {
				// Assume file protocol
				return UrlUtils.convertUriFromUrl(EGitProtocol.FILE.getUrlPrefix() + newUri);
			}

			// Everything else, including a prefix-less string that is not an existing path, is
			// converted unchanged, and a syntax error becomes ProjectConfigurationException.
			return UrlUtils.convertUriFromUrl(newUri);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException(e);
		}
	}
}
