/*
 * Builds a test gap request for changes linked to no issue, with both ends taken from the time
 * interval. createRequest resolves the end commit, which becomes the commit the indexes are read
 * at, and the baseline timestamp. Both use commit descriptor factories over one storage system.
 * The base class then calls createDataRetriever to fetch and assess the matching methods.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.IssueDataRetriever;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/** Test gap request for the changes that are linked to no issue. */
public class TgaNoIssueRequest extends TgaRequestBase {

	private TgaNoIssueRequest(long baselineTimestamp, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageSourceOptions, IProjectId projectId, IndexLayer indexLayer) {
		super(coverageSourceOptions, baselineTimestamp, endCommit, projectId, indexLayer);
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {
		// Partitions are read from the method-last-tested index, opened by the base class at the
		// end commit.
		return new IssueDataRetriever(coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator);
	}

	/** Creates the request for the time interval. */
	public static TgaNoIssueRequest createRequest(CoverageSourceParameterBase coverageSourceOptions,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// Fetched once and shared by both resolutions below.
		CommitResolvingStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		CommitDescriptor endCommit = timeIntervalParameters
				.resolveEndCommit(getCommitDescriptorFactory(projectStorageSystem));
		// Methods created or changed after this timestamp count as added or changed in
		// TgaAssessor.
		long baseline = timeIntervalParameters.resolveBaselineCommit(getCommitDescriptorFactory(projectStorageSystem))
				.getTimestamp();
		return new TgaNoIssueRequest(baseline, endCommit, coverageSourceOptions, serviceInfo.getPrimaryPublicId(),
				serviceInfo.getIndexLayer());
	}

	@Override
	protected String getTgaRequestPrefix() {
		// toString extends this to, for example, "Test gap data for changes without issue from
		// <baseline> to <commit> (<options>)".
		return "Test gap data for changes without issue";
	}
}
