package com.melnevo.index.check;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.CheckInstance;
import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.registry.CheckRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A step executing custom checks on the analyzed elements. Extracts the findings
 * from the checks and stores them in the findings index.
 */
public class CheckProcessor extends CheckProcessorBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Check findings are written to this index under their own partition.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex schemaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CheckPhaseResultIndex resultIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private InvertedCheckPhaseResultIndex invertedResultIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckPhaseResultDependencyIndex phaseResultDependencyIndex;

	/** The partition of the check findings in the findings index. */
	private static final String CHECK_FINDING_PARTITION = "checks";

	/**
	 * The check currently running. prepareContext reads it, so it must be set before that call.
	 */
	private CheckInstance executedCheck;

	/** The {@link CheckContext} */
	private CheckContext context;

	/**
	 * The parameter name for the enabled checks.
	 *
	 * @see #enabledChecks
	 */
	public static final String ENABLED_CHECKS_PARAMETER = "enabled-checks.identifier";

	/**
	 * The parameter name for the options.
	 *
	 * @see #options
	 */
	public static final String OPTIONS_PARAMETER = "options.value";

	/** The identifiers of the checks to be executed. */
	@StepParameter(value = ENABLED_CHECKS_PARAMETER, optional = true)
	private final List<String> enabledChecks = new ArrayList<>();

	/** The instantiated checks */
	private Collection<CheckInstance> checks;

	/** A Base64 string representing the serialized options. */
	@StepParameter(OPTIONS_PARAMETER)
	private String options;

	/**
	 * A delta that contains additional paths which must be analyzed with all
	 * checks even if their content did not change.
	 */
	@DeltaSource(CheckResultInvalidationIndex.class)
	private KeyDelta additionalInvalidationDelta;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		getProfilingMonitor().startProfiling("Initialization");
		try {
			initializeChecks();
		} catch (SolmeRioException e) {
			// Since we could not initialize any checks, we must skip the whole processing.
			LOGGER.error(e.toString(), e);
			// Profiling for "Initialization" is left started on this path, and no findings are
			// updated or removed.
			return;
		}
		getProfilingMonitor().stopProfiling("Initialization");

		Set<String> uniquePaths = new LinkedHashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		// Paths from the invalidation delta are rerun even if unchanged. A path in both deltas
		// appears only once in this list.
		uniquePaths.addAll(additionalInvalidationDelta.getAddedOrChangedKeysAsStrings());
		List<String> processedPaths = new ArrayList<>(uniquePaths);
		List<TokenElementInfo> elements = getTokenElementInfos(processedPaths);

		for (TokenElementInfo tokenElementInfo : elements) {
			// Fully filtered elements and languages the framework cannot handle get no analysis.
			// Their paths are still in processedPaths, so the findings update below clears their
			// old findings.
			if (tokenElementInfo.isFilteredCompletely() || !elementIsHandledByCheckFramework(tokenElementInfo)) {
				continue;
			}

			analyzeElement(tokenElementInfo);
		}
		// Dependencies of deleted files are dropped so that later invalidation does not refer to
		// them.
		phaseResultDependencyIndex.removeDependenciesOfFiles(contentDelta.getDeletedKeysAsStrings());
		updateFindingsInIndex(processedPaths);
	}

	private List<TokenElementInfo> getTokenElementInfos(List<String> processedPaths) throws StorageException {
		List<TokenElementInfo> elements = contentIndex.getValues(processedPaths);

		/*
		 * If one of the processed keys does not reference an existing element, we do
		 * NOT stop the entire build, but log an error and skip the affected elements.
		 */
		List<Integer> nullIndices = CollectionUtils.getNullIndices(elements);
		if (!nullIndices.isEmpty()) {
			// The null positions in elements line up with processedPaths because getValues returns
			// one entry per requested key, in order.
			List<String> unknownPaths = CollectionUtils.getIndices(processedPaths, nullIndices);
			LOGGER.error("Skipping non-existing files " + StringUtils.concat(unknownPaths, ", "));
			elements = CollectionUtils.returnListWithoutGivenIndices(elements, new HashSet<>(nullIndices));
		}
		return elements;
	}

	/**
	 * Uses CheckRegistry to instantiate the relevant checks, applies the configured
	 * options to them and initializes them with a new check context.
	 *
	 * @throws SolmeRioException If initialization of checks fails.
	 */
	private void initializeChecks() throws SolmeRioException {
		try {
			checks = CheckRegistry.getInstance().instantiateChecks(enabledChecks);
			// The options are applied to every check before initialization, so each check sees its
			// configured values from the start.
			CheckOptionStore store = CheckOptionStore.deserializeFromBase64String(options);
			// One context is shared by all checks. It is reset per element in analyzeElement.
			context = new CheckContext(resultIndex, invertedResultIndex);
			for (CheckInstance check : checks) {
				store.applyCheckOptions(check);
				check.initializeAndSetContext(context);
			}
		} catch (CheckException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Updates the findings index with the collected findings. */
	private void updateFindingsInIndex(List<String> processedPaths) throws StorageException {
		// Findings of deleted files are removed first. Processed paths are then overwritten in
		// full.
		findingsIndex.removeFindings(CHECK_FINDING_PARTITION, contentDelta.getDeletedKeysAsStrings());

		ListMap<String, IndexFinding> pathToFindingsMapping = context.getUniformPathToFindings();
		PairList<String, ArrayList<IndexFinding>> findingsList = new PairList<>();

		for (String path : processedPaths) {
			List<IndexFinding> findingsForPath = pathToFindingsMapping.getCollection(path);
			if (findingsForPath == null) {
				// A path with no findings is still written, with an empty list, so that stale
				// findings from an earlier run are replaced.
				findingsForPath = CollectionUtils.emptyList();
			}
			findingsList.add(path, new ArrayList<>(findingsForPath));
		}

		findingsIndex.setFindings(CHECK_FINDING_PARTITION, findingsList, schemaIndex.getFindingsSchema());
	}

	/**
	 * Analyzes an element using all loaded checks that support its language. Tracks
	 * any phases queried during the execution of all checks and saves them in the
	 * dependency index.
	 */
	private void analyzeElement(TokenElementInfo element) throws StorageException {
		try {
			// Findings and phase query state from the previous element must be cleared before any
			// check runs on this one.
			context.reset(element);
			for (CheckInstance instance : checks) {
				if (!instance.getCheckInfo().getSupportedLanguages().contains(element.getLanguage())) {
					continue;
				}
				getProfilingMonitor().startProfiling(instance.getCheckInfo().getCheckClassName());
				executedCheck = instance;
				try {
					prepareContext(context);
					executedCheck.execute();
				} catch (CheckException e) {
					LOGGER.error("Error executing custom check '" + instance.getCheckInfo().getId() + "' on " + element
							+ ". Skipping check.", e);
				} catch (Throwable e) {
					// Errors are caught as well, so the remaining checks are still executed.
					LOGGER.error("Critical error executing custom check '" + instance.getCheckInfo().getId() + "' on "
							+ element + ". Skipping check.", e);
				}
				// This is not in a finally block. A SolmeRioException from prepareContext leaves
				// profiling started and ends the whole step.
				getProfilingMonitor().stopProfiling(instance.getCheckInfo().getCheckClassName());
			}
			// Phase queries recorded by all checks on this element are stored, so the element is
			// reanalyzed when those phase results change.
			context.persistAndResetPhaseQueryInformation(phaseResultDependencyIndex);
		} finally {
			// Runs even when an exception escapes, so resources held for the element are released.
			context.close();
		}
	}

	/**
	 * Loads and sets the objects required by the current check. (Note: Depends on
	 * the ECheckParameter, thus we only load what is needed.)
	 */
	private void prepareContext(CheckContext context) throws SolmeRioException {
		CheckInfo checkInfo = executedCheck.getCheckInfo();
		Set<ECheckParameter> parameters = checkInfo.getParameters();
		context.setCheckInfo(checkInfo);

		prepareContext(context, parameters);
	}

}
