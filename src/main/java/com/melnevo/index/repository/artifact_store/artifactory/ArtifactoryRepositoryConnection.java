package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Implementation of a connection to an Artifactory repository.
 */
public class ArtifactoryRepositoryConnection extends
		ArtifactStoreRepositoryConnectionBase<ArtifactoryRepositoryInfo, SimpleArtifactoryClient> {

	public ArtifactoryRepositoryConnection(String repositoryIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport,
			IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport,
			ArtifactoryRepositoryInfo repositoryInfo, IProfilingMonitor profilingMonitor) throws RepositoryException {
		super(repositoryIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport, repositoryInfo, profilingMonitor);
	}

	@Override
	protected SimpleArtifactoryClient createClient(ArtifactoryRepositoryInfo info) {
		// A missing context path is replaced by the default, and the info object itself
		// is changed, so later readers of it see the default too. An empty one means the root.
		if (info.getPublicContextPath() == null) {
			info.setPublicContextPath(ArtifactoryRepositoryConnectorDescriptor.DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH);
		}
		// Credentials and context path are taken from the info after the default has been applied.
		return new SimpleArtifactoryClient(info.getExternalCredentials().uri,
				info.getExternalCredentials().username, info.getExternalCredentials().password,
				info.getPublicContextPath());
	}

	@Override
	protected String getArtifactStoreType() {
		// The store type name reported by this connection.
		return "Artifactory";
	}
}
