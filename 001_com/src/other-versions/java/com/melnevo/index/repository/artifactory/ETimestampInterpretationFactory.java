package com.melnevo.index.repository.artifactory;

import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Factory for creating {@link ITimestampInterpretation} instances. */
public enum ETimestampInterpretationFactory {
	DATE {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree,
				TimestampResolutionCacheIndex timestampResolutionCacheIndex)
				throws RepositoryException {
			return RevisionIsDateInterpretation.create(parameter);
		}
	},
	TIMESTAMP {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree,
				TimestampResolutionCacheIndex timestampResolutionCacheIndex)
				throws RepositoryException {
			return RevisionIsTimestampInterpretation.create(parameter);
		}
	},
	SVN {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree,
				TimestampResolutionCacheIndex timestampResolutionCacheIndex)
				throws RepositoryException {
			SvnTimestampInterpretation svnTimestampInterpretation = new SvnTimestampInterpretation(
					resolveCredentials(parameter, externalCredentialsProvider));
			// Caching is only applied to SVN and only when a cache index is passed; the
			// three-argument createFromDescriptor always passes null, so its SVN results are never
			// cached.
			if (timestampResolutionCacheIndex == null) {
				return svnTimestampInterpretation;
			}
			return new TimestampCachingDecorator(svnTimestampInterpretation, timestampResolutionCacheIndex);
		}
	},
	GIT {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree,
				TimestampResolutionCacheIndex timestampResolutionCacheIndex)
				throws RepositoryException {
			return new GitTimestampInterpretation(resolveCredentials(parameter, externalCredentialsProvider));
		}
	},
	CONNECTOR {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree,
				TimestampResolutionCacheIndex timestampResolutionCacheIndex) {
			// The parameter is not used here; the connector id it holds is read separately through
			// getReferencedConnectorId, and foreignCommitTree is the only input.
			return new ConnectorRevisionInterpretation(foreignCommitTree);
		}
	};

	/**
	 * Creates the interpretation from the given descriptor. Throws an exception if the
	 * descriptor is not valid.
	 */
	public static ITimestampInterpretation createFromDescriptor(String descriptor,
			IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
			throws RepositoryException {
		return createFromDescriptor(descriptor, externalCredentialsProvider, foreignCommitTree, null);
	}

	/**
	 * Creates the interpretation from the given descriptor. Throws an exception if the
	 * descriptor is not valid.
	 */
	public static ITimestampInterpretation createFromDescriptor(String descriptor,
			IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree,
			TimestampResolutionCacheIndex timestampResolutionCacheIndex) throws RepositoryException {
		// Every interpretation is wrapped in TimestampAdjustmentDecorator, so callers never see
		// the raw per-type result; the descriptor is split once for the type and again here for
		// the parameter, and only the first colon separates them.
		return new TimestampAdjustmentDecorator(determineInterpretation(descriptor)
				.createFromParameter(splitDescriptor(descriptor)[1], externalCredentialsProvider, foreignCommitTree,
						timestampResolutionCacheIndex));
	}

	/** Finds out the timestamp interpretation for the given descriptor. */
	private static ETimestampInterpretationFactory determineInterpretation(String descriptor)
			throws RepositoryException {
		ETimestampInterpretationFactory factory = EnumUtils.valueOfIgnoreCase(ETimestampInterpretationFactory.class,
				splitDescriptor(descriptor)[0]);
		// valueOfIgnoreCase gives null for an unknown type, so "Git:..." and "git:..." both select
		// GIT while "hg:..." fails with the type name in the message.
		if (factory == null) {
			throwInvalidException(descriptor, "Unknown interpretation: '" + splitDescriptor(descriptor)[0] + "'");
		}
		return factory;
	}

	/** Splits a timestamp interpretation descriptor into type and parameter. */
	private static String[] splitDescriptor(String descriptor) throws RepositoryException {
		// The limit of 2 keeps later colons in the parameter, so "date:yyyy-MM-dd HH:mm" yields
		// type "date" and parameter "yyyy-MM-dd HH:mm".
		String[] parts = descriptor.split(":", 2);
		// A descriptor without any colon yields one part and is rejected here rather than failing
		// later on index 1; an empty parameter after the colon is still accepted.
		if (parts.length < 2) {
			throwInvalidException(descriptor, "missing colon!");
		}
		return parts;
	}

	/**
	 * Returns the connector id this interpretation refers to, or empty if it does not refer to
	 * one.
	 */
	public static Optional<String> getReferencedConnectorId(String descriptor) throws RepositoryException {
		// Throws for malformed or unknown descriptors just like creation does, so a call here also
		// validates the descriptor.
		if (determineInterpretation(descriptor) == CONNECTOR) {
			return Optional.of(splitDescriptor(descriptor)[1]);
		}
		return Optional.empty();
	}

	protected abstract ITimestampInterpretation createFromParameter(String parameter,
			IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree,
			TimestampResolutionCacheIndex timestampResolutionCacheIndex)
			throws RepositoryException;

	/** Resolves the given external credentials id or throws an exception. */
	static ExternalCredentials resolveCredentials(String id,
			IExternalCredentialsProvider externalCredentialsProvider)
			throws RepositoryException {
		try {
			// Both a missing id and a storage failure surface as RepositoryException, so callers
			// handle one exception type.
			ExternalCredentials credentials = externalCredentialsProvider.getExternalCredentials(id);
			if (credentials == null) {
				throw new RepositoryException("Credentials with id " + id + " not found!");
			}
			return credentials;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Throws a new error because of the given descriptor. */
	private static void throwInvalidException(String descriptor, String message) throws RepositoryException {
		throw new RepositoryException("Invalid timestamp interpretation '" + descriptor + "': " + message);
	}

	/**
	 * Interface for defining interpretations of revision names in terms of (unix) timestamps.
	 */
	public interface ITimestampInterpretation {

		/**
		 * Interprets the given revision name as timestamp. Must block until the timestamp was
		 * resolved or an error occurred.
		 *
		 * @throws RepositoryException in case an error occurred during the interpretation.
		 */
		Optional<Long> interpretTimestamp(String revision, String branchName) throws RepositoryException;

		/**
		 * Optional hook that can be used to release any resources that the interpretation holds
		 * (defaults to a no-op).
		 */
		default void close() {
			/* No-op by default */
		}
	}
}
