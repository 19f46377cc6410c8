/*
 * Builds a test-gap request limited to the methods reached by a chosen set of tests, which are
 * given either by a test query or by one test uniform path. Both factories resolve the end commit
 * first, derive a read history access option from it, and open the method-id and tests-to-methods
 * indexes at that state before calling the private constructor. The constructor rejects any
 * request whose baseline differs from the end commit timestamp, so the request covers one point in
 * time rather than a span. createDataRetriever, the override of the base hook, then hands the
 * stored indexes, test paths and flag to a TestQueryDataRetriever.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.TestQueryDataRetriever;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.TestIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import jakarta.ws.rs.BadRequestException;

import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.tests.TestExecutionHistoryIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class TgaTestQueryRequest extends TgaRequestBase {
	/**
	 * Opened at the end commit's history state by the factories.
	 */
	private final MethodIdIndex methodIdIndex;
	private final TestsToMethodsMapIndex testsToMethodsMapIndex;
	private final boolean showOnlyExecutedMethods;
	/**
	 * Tests whose executed methods the retriever reports; also appears in the request prefix.
	 */
	private final Set<UniformPath> testUniformPaths;

	private TgaTestQueryRequest(
			Set<UniformPath> testUniformPaths, long baseline, CommitDescriptor endCommit,
			MethodIdIndex methodIdIndex,
			TestsToMethodsMapIndex testsToMethodsMapIndex,
			boolean showOnlyExecutedMethods,
			CoverageSourceParameterBase coverageSourceOptions, IProjectId projectId, IndexLayer indexLayer
	) throws BadRequestException {
		// The check below runs after the base constructor, so the base object is built before a
		// mismatch throws.
		super(coverageSourceOptions, baseline, endCommit, projectId, indexLayer);
		this.testUniformPaths = testUniformPaths;
		// Baseline 1000 with an end timestamp of 1000 passes; baseline 999 with end 1000 throws
		// BadRequestException naming both values.
		if (baseline != endCommit.getTimestamp()) {
			throw new BadRequestException("Must not use timespan to retrieve execution treemap of a test query. " +
					"Baseline timestamp (value in request " + baseline + ") and end timestamp " +
					"(value in request " + endCommit.getTimestamp() + ") have to be equal.");
		}
		this.methodIdIndex = methodIdIndex;
		this.testsToMethodsMapIndex = testsToMethodsMapIndex;
		this.showOnlyExecutedMethods = showOnlyExecutedMethods;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes tgaDataRetrieverIndexes,
													CrossAnnotator crossAnnotator) throws StorageException {
		// Combines the shared indexes from the base with the indexes, executed-only flag and test
		// paths stored by this request; the partitions are computed from the method-last-tested
		// index.
		return new TestQueryDataRetriever(tgaDataRetrieverIndexes.getMethodInfoIndex(), crossAnnotator,
				coverageSourceOptions.getPartitions(tgaDataRetrieverIndexes.getMethodLastTestedIndex()),
				methodIdIndex, testsToMethodsMapIndex,
				tgaDataRetrieverIndexes.getExtendedResourceTypeIndex(),
				showOnlyExecutedMethods, testUniformPaths);
	}


	/**
	 * Initializes an {@link TgaTestQueryRequest}. All request parameters are validated.
	 */
	public static TgaTestQueryRequest createRequest(
			CoverageSourceParameterBase coverageSourceOptions,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		// The end commit is resolved first because the history access option, the opened indexes
		// and the test query time all depend on it.
		CommitResolvingStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		CommitDescriptor endCommit =
				timeIntervalParameters.resolveEndCommit(getCommitDescriptorFactory(projectStorageSystem));

		// One access option is reused for every index opened for this request, so the test set and
		// the method mappings are read at the same commit.
		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(endCommit);

		String testQuery = tgaRequestParameters.getTestQuery();
		// The test query is evaluated before the baseline is resolved; a query that fails to parse
		// or compile ends the call with a StorageException.
		Set<UniformPath> testUniformPaths = getTestUniformPaths(serviceInfo, endCommit, historyAccessOption, testQuery);
		return new TgaTestQueryRequest(testUniformPaths,
				timeIntervalParameters.resolveBaselineCommit(getCommitDescriptorFactory(projectStorageSystem))
						.getTimestamp(),
				endCommit,
				projectStorageSystem.openProjectIndex(MethodIdIndex.class, historyAccessOption),
				projectStorageSystem.openProjectIndex(TestsToMethodsMapIndex.class, historyAccessOption),
				tgaRequestParameters.isShowExecutedMethodsOnly(),
				coverageSourceOptions,
				serviceInfo.getPrimaryPublicId(),
				serviceInfo.getIndexLayer());
	}

	/**
	 * Initializes an {@link TgaTestQueryRequest}. All request parameters are validated. Creation of the request for
	 * a single test execution does not use a test query; the uniform path of the request parameters is used instead.
	 */
	public static TgaTestQueryRequest createSingleTestRequest(CoverageSourceParameterBase coverageSourceOptions,
															  TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
															  TgaRequestQueryOptions tgaRequestParameters,
															  IMelnevoServiceInfo serviceInfo) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		CommitDescriptor endCommit =
				timeIntervalParameters.resolveEndCommit(getCommitDescriptorFactory(projectStorageSystem));

		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(endCommit);
		// No query is run here: Set.of builds an immutable set of exactly the one path from the
		// parameters.
		Set<UniformPath> testUniformPaths = Set.of(tgaRequestParameters.getUniformPath());
		return new TgaTestQueryRequest(
				testUniformPaths,
				timeIntervalParameters.resolveBaselineCommit(getCommitDescriptorFactory(projectStorageSystem)).getTimestamp(),
				endCommit,
				projectStorageSystem.openProjectIndex(MethodIdIndex.class, historyAccessOption),
				projectStorageSystem.openProjectIndex(TestsToMethodsMapIndex.class, historyAccessOption),
				tgaRequestParameters.isShowExecutedMethodsOnly(),
				coverageSourceOptions,
				serviceInfo.getPrimaryPublicId(),
				serviceInfo.getIndexLayer());
	}

	private static Set<UniformPath> getTestUniformPaths(IMelnevoServiceInfo serviceInfo, CommitDescriptor endCommit,
														HistoryAccessOption historyAccessOption, String testQuery) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		TestIndex testIndex = projectStorageSystem.openProjectIndex(TestIndex.class, historyAccessOption);
		TestExecutionHistoryIndex testExecutionHistoryIndex =
				projectStorageSystem.openProjectIndex(TestExecutionHistoryIndex.class, historyAccessOption);
		User user = serviceInfo.getUser();
		SchemaAwareStorageSystem globalStorageSystem = serviceInfo.getGlobalStorageSystem();
		try {
			// Keys come from the test index with an identity mapping, and the query is evaluated
			// at the earlier of now and the end commit time; an end timestamp later than now is
			// capped at now. The matched keys are converted into UniformPath values.
			return UniformPathCompatibilityUtil.convertSet(QueryableEntityUtils
					.performQueryWithEmptyHandling(testQuery, new QueryableEntityUtils.KeyContext<>(testIndex::getAllKeys,
									Function.identity()),
							testExecutionHistoryIndex, Math.min(System.currentTimeMillis(),
									endCommit.getTimestamp()),
							projectStorageSystem, globalStorageSystem, user));
		} catch (QueryParsingException | QueryCompilationException e) {
			// Parsing and compilation errors are wrapped so callers only handle the
			// StorageException declared by the factories.
			throw new StorageException(e);
		}
	}

	@Override
	protected String getTgaRequestPrefix() {
		// Uses the set's string form, so every selected test path appears in the prefix.
		return "Test gap data for the tests " + testUniformPaths;
	}
}
