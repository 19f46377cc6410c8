/*
 * Builds a test gap request for an explicit list of files, whose data is read at an end commit
 * chosen by the caller. The static createRequest is the only way to build one. It resolves just
 * the baseline timestamp from the time interval. TgaRequestBase later calls createDataRetriever to
 * fetch the files' methods. It also uses the prefix for toString.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.FileListDataRetriever;
import com.melnevo.index.testgap.index.ITgaDataRetriever;

import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/** Test gap request for the methods of a list of files. */
public class TgaFileListRequest extends TgaRequestBase {

	/** The uniform paths of the files. */
	private final List<String> uniformPaths;

	/**
	 * Private, so a request can only be built through createRequest.
	 */
	private TgaFileListRequest(List<String> uniformPaths, long baselineTimestamp, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageSourceOptions, IProjectId projectId, IndexLayer indexLayer) {
		super(coverageSourceOptions, baselineTimestamp, endCommit, projectId, indexLayer);
		// The list is stored as passed, with no copy made here.
		this.uniformPaths = uniformPaths;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {
		// The partitions come from the method-last-tested index in dataRetrieverIndexes, which the
		// base class opens at the index access commit.
		return new FileListDataRetriever(uniformPaths,
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator, null);
	}

	/** Creates the request for the files, from the baseline of the time interval to the given commit. */
	public static TgaFileListRequest createRequest(List<String> uniformPaths, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageSourceOptions,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// Only the baseline is resolved; the end commit comes from the caller.
		long baseline = timeIntervalParameters
				.resolveBaselineCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()))
				.getTimestamp();
		return new TgaFileListRequest(uniformPaths, baseline, endCommit, coverageSourceOptions,
				serviceInfo.getPrimaryPublicId(), serviceInfo.getIndexLayer());
	}

	@Override
	protected String getTgaRequestPrefix() {
		// For three paths this reads "Test gap data for 3 files", and toString appends the
		// baseline and commit.
		return "Test gap data for " + uniformPaths.size() + " files";
	}
}
