package com.melnevo.index.repository.artifact_store;

import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Resolves different interpretations from a given descriptor. Will call an interpretation to resolve the revision
 * into a timestamp. Timestamp and referenced revision (which must be a String) will be returned. There are different
 * interpretations under which a revision might resolve to a timestamp.
 * <p>
 * Each interpretation implements their way of how a revision is interpreted. To determine which interpretation is used,
 * the given descriptor will be split by ':', and the first part will resolve to the interpretation and the rest is used
 * as parameter. Each interpretation implements
 * {@link ERevisionInterpretationFactory#createFromParameter(String, RevisionInterpretationParameters)} for
 * their instantiation.
 * <p>
 * Notes on implementing: Use {@link ERevisionInterpretationFactory#resolveCredentials(String, IExternalCredentialsProvider)} to resolve
 * credential IDs. For each implementation an interplay of the interface {@link IRevisionInterpretation} is needed
 * which operates on a given revision string and the interpretation-strategy is implemented wihtin.
 */
public enum ERevisionInterpretationFactory {

	/**
	 * Use the revision as date in the configured date format. The format will be decoded with {@link java.text.SimpleDateFormat}.
	 * Example:
	 * <pre>Interpretation revision 15/03/2018 15:30 with <b>DATE:dd/MM/yyyy HH:mm</b> will result to timestamp 1521128400000.</pre>
	 */
	DATE {
		@Override
		protected IRevisionInterpretation createFromParameter(
				String parameter, RevisionInterpretationParameters revisionInterpretationParameters)
				throws RepositoryException {
			return RevisionIsDateInterpretation.create(parameter);
		}
	},

	/**
	 * Use revision as timestamp in the configured time unit, millis and seconds are currently supported.
	 * Example:
	 * <pre>Interpretation revision 1521128400 with <b>TIMESTAMP:seconds</b> will result to timestamp 1521128400000.</pre>
	 * Example with other unit:
	 * <pre>Interpretation revision 1521128400000 with <b>TIMESTAMP:millis</b> will result to timestamp 1521128400000.</pre>
	 */
	TIMESTAMP {
		@Override
		protected IRevisionInterpretation createFromParameter(
				String parameter, RevisionInterpretationParameters revisionInterpretationParameters)
				throws RepositoryException {
			return RevisionIsTimestampInterpretation.create(parameter);
		}
	},

	/**
	 * Use revision as SVN revision and will resolve the timestamp with a call with SVN APIs. Uses SVN credential
	 * with given ID, which must be a valid ExternalCredential existing in the configured IExternalCredentialsProvider.
	 * The credentials will contain data for all SVN calls.
	 * Example:
	 * <pre>Interpretation revision 384304 (which was on 2018-03-15 15:30:00
	 * UTC) with <b>SVN:58b1d4f-ecd3-4480-9f3a-70beff6d4092</b> will result to timestamp 1521128400000.</pre>
	 */
	SVN {
		@Override
		protected IRevisionInterpretation createFromParameter(
				String parameter, RevisionInterpretationParameters revisionInterpretationParameters)
				throws RepositoryException {
			// Credentials are resolved eagerly, so an unknown credential ID fails when the
			// interpretation is created.
			SvnRevisionInterpretation svnRevisionInterpretation = new SvnRevisionInterpretation(resolveCredentials(parameter,revisionInterpretationParameters.externalCredentialsProvider));
			// Without a cache index, SVN lookups run uncached on every call.
			if (revisionInterpretationParameters.artifactoryCommitResolutionCacheIndex == null) {
				return svnRevisionInterpretation;
			}
			return new CommitCachingDecorator(svnRevisionInterpretation, revisionInterpretationParameters.foreignRepositoryIdentifier, revisionInterpretationParameters.artifactoryCommitResolutionCacheIndex);
		}
	},

	/**
	 * Use revision as Git revision and will resolve the timestamp with a lookup of the local git repository.
	 * The repository must be a URL to an existing, local git repository. Uses Git credential
	 * with given ID, which must be a valid ExternalCredential existing in the configured IExternalCredentialsProvider.
	 * The credentials will contain data for all Git calls.
	 * Example:
	 * <pre>Interpretation revision d6f485224243c2f2a908623823e503b4d58a28ae (which was on 2018-03-15 15:30
	 * UTC) with <b>GIT:git-credentials</b> will result to timestamp 1521128400000.</pre>
	 */
	GIT {
		@Override
		protected IRevisionInterpretation createFromParameter(
				String parameter, RevisionInterpretationParameters revisionInterpretationParameters)
				throws RepositoryException {
			return new GitRevisionInterpretation(resolveCredentials(parameter,revisionInterpretationParameters.externalCredentialsProvider));
		}
	},

	/**
	 * Use revision as revision of an existing Melnevo Repository connector revision.
	 * Example:
	 * <pre>Interpretation revision 384304 (which was on 2018-03-15 15:30:00
	 * UTC) with <b>CONNECTOR:svn</b> will result to timestamp 1521128400000.</pre>
	 * The connector ID must be the ID of a Melnevo connector which runs on the same instance, and monitors the desired
	 * repository branch.
	 * The given revision is looked up in the foreign commit tree of the connector.
	 */
	CONNECTOR {
		@Override
		protected IRevisionInterpretation createFromParameter(String parameter,
															  RevisionInterpretationParameters revisionInterpretationParameters) {
			// Git-based connectors are looked up independent of branch; all others use the
			// branch-aware lookup.
			if(ERepositoryConnector.isGitBasedConnector(revisionInterpretationParameters.foreignRepositoryConnectorType)){
				return new GitConnectorRevisionInterpretation(revisionInterpretationParameters.foreignCommitTree);
			}

			return new ConnectorRevisionInterpretation(revisionInterpretationParameters.foreignCommitTree);
		}
	};

	/**
	 * Creates a revision interpretation from a given descriptor. The descriptor must follow the general syntax:
	 * <pre><b>&lt;interpretation></b>:&lt;parameter&gt;</pre>
	 * For each interpretation, see ERevisionInterpretationFactory.
	 *
	 * @param descriptor for the repository which's revisions will be interpreted.
	 *
	 * @throws RepositoryException if descriptor is not valid.
	 */
	public static IRevisionInterpretation createFromDescriptor(String descriptor, RevisionInterpretationParameters revisionInterpretationParameters) throws RepositoryException {
		// The descriptor is split twice, once here and once in determineInterpretation; both calls
		// throw on a missing colon. For example, "TIMESTAMP:seconds" gives the parameter
		// "seconds".
		return determineInterpretation(descriptor).createFromParameter(splitDescriptor(descriptor)[1], revisionInterpretationParameters);
	}

	/**
	 * Checks if descriptor stands for a valid timestamp interpretation. If valid, will return the corresponding
	 * interpretation.
	 *
	 * @throws RepositoryException if descriptor is not valid.
	 */
	private static ERevisionInterpretationFactory determineInterpretation(String descriptor) throws RepositoryException {
		// Matching ignores case, so "git:x" and "GIT:x" select the same interpretation.
		ERevisionInterpretationFactory factory = EnumUtils.valueOfIgnoreCase(ERevisionInterpretationFactory.class, splitDescriptor(descriptor)[0]);
		if (factory == null) {
			// throwInvalidException always throws, so a null factory is never returned.
			throwInvalidException(descriptor, "Unknown interpretation: '" + splitDescriptor(descriptor)[0] + "'");
		}
		return factory;
	}

	/**
	 * Splits descriptor at first :.
	 */
	private static String[] splitDescriptor(String descriptor) throws RepositoryException {
		// The limit of 2 keeps any further colons in the parameter. For example, "DATE:dd/MM/yyyy
		// HH:mm" splits into "DATE" and "dd/MM/yyyy HH:mm".
		String[] parts = descriptor.split(":", 2);
		// A descriptor without a colon yields one part and is rejected here, before index 1 is
		// ever read.
		if (parts.length<2) {
			throwInvalidException(descriptor, "missing colon!");
		}
		return parts;
	}

	/**
	 * Get referenced connector ID, if exists. Returns Optional.empty() if revision interpretation does not reference a
	 * connector.
	 */
	public static Optional<String> getReferencedConnectorId(String descriptor)
			throws RepositoryException {
		// Throws on a malformed descriptor instead of returning empty.
		if (determineInterpretation(descriptor) == CONNECTOR) {
			String[] parts = splitDescriptor(descriptor);
			return Optional.of(parts[1]);
		}
		return Optional.empty();
	}

	/**
	 * Creates a timestamp interpretation from given parameter, which must be the value behind :, without :.
	 *
	 * @param parameter passed through the descriptor.
	 * @param revisionInterpretationParameters any needed parameters which could've been initialized.
	 * @return an IRevisionInterpretation which resolves the parsed parameter from any String to the timestamp equivalent.
	 */
	protected abstract IRevisionInterpretation createFromParameter(String parameter, RevisionInterpretationParameters
			revisionInterpretationParameters) throws RepositoryException;

	/**
	 * Turns both a storage failure and an unknown ID into a RepositoryException.
	 */
	static ExternalCredentials resolveCredentials(String id, IExternalCredentialsProvider externalCredentialsProvider) throws RepositoryException {
		try {
			ExternalCredentials externalCredentials = externalCredentialsProvider.getExternalCredentials(id);
			if (externalCredentials == null) {
				throw new RepositoryException("Credentials with id " + id + " not found!");
			}
			return externalCredentials;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private static void throwInvalidException(String descriptor, String message) throws RepositoryException {
		throw new RepositoryException(
				"Invalid timestamp interpretation '" + descriptor + "': " + message);
	}

	/**
	 * Interplay between immediate revision and interpretation to timestamp.
	 */
	public interface IRevisionInterpretation {

		/**
		 * This method returns the timestamp for a given revision.
		 *
		 * @param revision to lookup.
		 * @return an Optional.empty() if interpretation failed (e.g. it's an invalid revision format, or the revision
		 * does not exist), otherwise the resolved commit.
		 */
		Optional<CommitDescriptor> interpretRevision(String revision, String branchName) throws RepositoryException;

		/**
		 * Release all resources.
		 */
		default void close() {
			// default implementation does nothing
		}
	}

	/**
	 * The short constructor leaves the connector type, repository ID, commit tree and cache index
	 * null, which suits only DATE, TIMESTAMP, GIT, and SVN without caching.
	 */
	public static class RevisionInterpretationParameters {

		private final IExternalCredentialsProvider externalCredentialsProvider;

		private final ERepositoryConnector foreignRepositoryConnectorType;

		private final String foreignRepositoryIdentifier;

		private final ICommitTree foreignCommitTree;

		private final ArtifactStoreCommitResolutionCacheIndexBase artifactoryCommitResolutionCacheIndex;

		public RevisionInterpretationParameters(IExternalCredentialsProvider externalCredentialsProvider) {
			this(externalCredentialsProvider, null, null, null, null);
		}

		public RevisionInterpretationParameters(IExternalCredentialsProvider externalCredentialsProvider,
				ERepositoryConnector foreignRepositoryConnectorType, String foreignRepositoryIdentifier,
				ICommitTree foreignCommitTree,
				ArtifactStoreCommitResolutionCacheIndexBase artifactoryCommitResolutionCacheIndex) {
			this.externalCredentialsProvider = externalCredentialsProvider;
			this.foreignRepositoryConnectorType = foreignRepositoryConnectorType;
			this.foreignRepositoryIdentifier = foreignRepositoryIdentifier;
			this.foreignCommitTree = foreignCommitTree;
			this.artifactoryCommitResolutionCacheIndex = artifactoryCommitResolutionCacheIndex;
		}
	}
}
