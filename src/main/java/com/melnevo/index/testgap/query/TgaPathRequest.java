package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.ArchitecturePathDataRetriever;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.UniformPathDataRetriever;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/**
 * Test gap request for the methods below a path: a directory or file prefix, or an element of an architecture (whose
 * files are then looked up in the architecture mapping).
 */
public class TgaPathRequest extends TgaRequestBase {

	/** The path prefix (or architecture path). */
	private final String pathPrefix;

	/** Constructor. */
	public TgaPathRequest(String pathPrefix, long baselineTimestamp, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageSourceOptions, IProjectId projectId, IndexLayer indexLayer) {
		// Public, unlike the sibling requests; the path is stored as given, without any check.
		super(coverageSourceOptions, baselineTimestamp, endCommit, projectId, indexLayer);
		this.pathPrefix = pathPrefix;
	}

	/** Returns the path prefix (or architecture path). */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** Returns whether the path is that of an architecture element. */
	public boolean isArchitecturePathRequest() {
		// The architecture root also counts here, whereas TgaBranchMergeRequest tests only the
		// artifact case.
		return ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)
				|| ArchitectureMetricsUtils.isArchitectureRootPath(pathPrefix);
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {
		// Decided from pathPrefix on each call; nothing is cached.
		if (isArchitecturePathRequest()) {
			return new ArchitecturePathDataRetriever(pathPrefix,
					coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
					dataRetrieverIndexes, crossAnnotator);
		}
		return new UniformPathDataRetriever(pathPrefix,
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator);
	}

	/** Creates the request for the path of the request options, in the time interval. */
	public static TgaPathRequest createRequest(CoverageSourceParameterBase coverageSourceOptions,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		// Resolves the end commit, then delegates, so both overloads share the baseline
		// resolution.
		CommitDescriptor endCommit = timeIntervalParameters
				.resolveEndCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));
		return createRequest(endCommit, coverageSourceOptions, timeIntervalParameters, tgaRequestParameters,
				serviceInfo);
	}

	/**
	 * Creates the request for the path of the request options, from the baseline of the time interval to the given
	 * end commit.
	 */
	public static TgaPathRequest createRequest(CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageSourceOptions,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		long baseline = timeIntervalParameters.resolveBaselineCommit(getCommitDescriptorFactory(projectStorageSystem))
				.getTimestamp();
		// When the query parameter is absent, the default empty uniform path yields an empty
		// prefix here.
		return new TgaPathRequest(tgaRequestParameters.getUniformPath().toString(), baseline, endCommit,
				coverageSourceOptions, serviceInfo.getPrimaryPublicId(), serviceInfo.getIndexLayer());
	}

	@Override
	protected String getTgaRequestPrefix() {
		// For example, "Test gap data for path 'src/a'".
		return "Test gap data for path '" + pathPrefix + "'";
	}
}
