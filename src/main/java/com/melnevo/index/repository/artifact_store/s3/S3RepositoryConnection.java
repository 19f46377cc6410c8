/*
 * Connection to one S3 bucket. The base class takes the patterns, revision range, branch settings
 * and repository info, and calls back here to create the S3 client and to name the store type.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.shared.RepositoryException;

/** Represents a connection to an S3 device (bucket). */
public class S3RepositoryConnection extends ArtifactStoreRepositoryConnectionBase<S3RepositoryInfo, SimpleS3Client> {

	/**
	 * Called from S3RepositoryConnector.initializeConnection; every argument goes unchanged to the
	 * base constructor.
	 */
	protected S3RepositoryConnection(String connectionIdentifier, String defaultAlias,
			IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, S3RepositoryInfo s3RepositoryInfo,
			IProfilingMonitor profilingMonitor) throws RepositoryException {
		super(connectionIdentifier, defaultAlias, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport, s3RepositoryInfo, profilingMonitor);
	}

	/**
	 * Builds the client from the external credentials held by the repository info, passing uri,
	 * username and password in the order SimpleS3Client's constructor takes them.
	 */
	@Override
	protected SimpleS3Client createClient(S3RepositoryInfo s3RepositoryInfo) {
		return new SimpleS3Client(s3RepositoryInfo.getExternalCredentials().uri, s3RepositoryInfo.getExternalCredentials().username,
				s3RepositoryInfo.getExternalCredentials().password);
	}

	@Override
	protected String getArtifactStoreType() {
		return "S3";
	}
}
