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
 * This processor processes the enabled checks by running them on a list of input files. The resulting findings are
 * stored in the {@link FindingsIndex}.
 */
public class CheckProcessor extends CheckProcessorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The {@link FindingsIndex} for all findings. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The {@link FindingsSchemaIndex} for the new schema to use. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex schemaIndex;

	/** The {@link CheckPhaseResultIndex}. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CheckPhaseResultIndex resultIndex;

	/** The {@link InvertedCheckPhaseResultIndex}. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private InvertedCheckPhaseResultIndex invertedResultIndex;

	/** The {@link CheckPhaseResultDependencyIndex}. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckPhaseResultDependencyIndex phaseResultDependencyIndex;

	private static final String CHECK_FINDING_PARTITION = "checks";

	/** Currently executed {@link CheckInstance}. */
	private CheckInstance executedCheck;

	/** Context for this processor. */
	private CheckContext context;

	/** The parameter for the list of enabled checks. */
	public static final String ENABLED_CHECKS_PARAMETER = "enabled-checks.identifier";

	/** List of enabled checks. */
	@StepParameter(value = ENABLED_CHECKS_PARAMETER, optional = true)
	private final List<String> enabledChecks = new ArrayList<>();

	/** List of instantiated checks. */
	private Collection<CheckInstance> checks;

	/** The parameter for the options. */
	public static final String OPTIONS_PARAMETER = "options.value";

	/** The check options, serialized as XML. */
	@StepParameter(OPTIONS_PARAMETER)
	private String options;

	/**
	 * Delta of files that should be re-analyzed due to their dependency on changed files
	 */
	@DeltaSource(CheckResultInvalidationIndex.class)
	private KeyDelta additionalInvalidationDelta;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Profiling is started before initialization; if initialization fails, the method returns
		// without stopping it.
		getProfilingMonitor().startProfiling("Initialization");
		try {
			initializeChecks();
		} catch (SolmeRioException e) {
			// A check setup error aborts the whole step, so no findings are written and no
			// dependencies are removed for this run.
			LOGGER.error(e.toString(), e);
			return;
		}

		getProfilingMonitor().stopProfiling("Initialization");

		// Files invalidated by the inverter are analyzed alongside files whose own content
		// changed.
		Set<String> uniquePaths = new LinkedHashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		uniquePaths.addAll(additionalInvalidationDelta.getAddedOrChangedKeysAsStrings());
		List<String> processedPaths = new ArrayList<>(uniquePaths);

		List<TokenElementInfo> elements = getTokenElementInfos(processedPaths);

		for (TokenElementInfo tokenElementInfo : elements) {
			// Fully filtered elements and ones outside the check framework are skipped, yet
			// updateFindingsInIndex still writes an entry for their path, so stale findings are
			// replaced.
			if (tokenElementInfo.isFilteredCompletely()
					|| !elementIsHandledByCheckFramework(tokenElementInfo)) {
				continue;
			}

			analyzeElement(tokenElementInfo);
		}

		// Dependencies of deleted files are dropped so later changes do not invalidate paths that
		// no longer exist.
		phaseResultDependencyIndex.removeDependenciesOfFiles(contentDelta.getDeletedKeysAsStrings());

		updateFindingsInIndex(processedPaths);
	}

	/**
	 * Retrieves the token element info of the given paths from the content index.
	 */
	private List<TokenElementInfo> getTokenElementInfos(List<String> processedPaths)
			throws StorageException {
		List<TokenElementInfo> elements = contentIndex.getValues(processedPaths);

		// check if all values were read successfully
		List<Integer> nullIndices = CollectionUtils.getNullIndices(elements);
		if (!nullIndices.isEmpty()) {
			// Null entries are positional, so their indices are mapped back to the requested paths
			// for the log message before being removed.
			List<String> unknownPaths = CollectionUtils.getIndices(processedPaths, nullIndices);
			LOGGER.error("Skipping non-existing files " + StringUtils.concat(unknownPaths, ", "));

			// completely remove null entries
			CollectionUtils.removeIndicesFrom(elements, new HashSet<>(nullIndices));
		}
		return elements;
	}

	/** Initializes all {@link CheckInstance}s and the {@link CheckContext}. */
	private void initializeChecks() throws SolmeRioException {
		try {
			checks = CheckRegistry.getInstance().instantiateChecks(enabledChecks);
			CheckOptionStore store = CheckOptionStore.deserializeFromXml(options);

			context = new CheckContext(resultIndex, invertedResultIndex);
			for (CheckInstance check : checks) {
				// Options are applied before initialization so each check starts with its
				// configured values.
				store.applyCheckOptions(check);
				check.initializeAndSetContext(context);
			}
		} catch (CheckException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Updates the {@link FindingsIndex} with all findings in {@link #context}. */
	private void updateFindingsInIndex(List<String> processedPaths) throws StorageException {

		// remove annotations for all deleted elements
		findingsIndex.removeFindings(CHECK_FINDING_PARTITION, contentDelta.getDeletedKeysAsStrings());

		// insert annotations for the remaining elements
		ListMap<String, IndexFinding> pathToFindingsMapping = context.getUniformPathToFindings();

		PairList<String, ArrayList<IndexFinding>> findingsList = new PairList<>();
		for (String path : processedPaths) {
			List<IndexFinding> findingsForPath = pathToFindingsMapping.getCollection(path);
			// Paths without findings get an empty list, which overwrites any findings stored for
			// them earlier.
			if (findingsForPath == null) {
				findingsForPath = CollectionUtils.emptyList();
			}
			findingsList.add(path, new ArrayList<>(findingsForPath));
		}
		findingsIndex.setFindings(CHECK_FINDING_PARTITION, findingsList, schemaIndex.getFindingsSchema());
	}

	/**
	 * Analyzes the given {@link TokenElementInfo} by executing all {@link #checks}.
	 */
	private void analyzeElement(TokenElementInfo element) throws StorageException {
		try {
			// The context is reset per element; findings gathered across elements stay in the
			// context and are read once at the end.
			context.reset(element);

			for (CheckInstance instance : checks) {
				// Checks that do not support the element's language are skipped without being
				// profiled.
				if (!instance.getCheckInfo().getSupportedLanguages().contains(element.getLanguage())) {
					continue;
				}

				getProfilingMonitor().startProfiling(instance.getCheckInfo().getCheckClassName());
				executedCheck = instance;
				try {
					prepareContext(context);
					executedCheck.execute();
				} catch (CheckException e) {
					LOGGER.error(
							"Error executing custom check '" + instance.getCheckInfo().getId() + "' on " +
									element +
									". Skipping check.",
							e);
				} catch (Throwable e) {
					LOGGER.error(
							"Critical error executing custom check '" + instance.getCheckInfo().getId() + "' on " +
									element + ". Skipping check.",
							e);
				}
				getProfilingMonitor().stopProfiling(instance.getCheckInfo().getCheckClassName());
			}

			// Phase results queried while analyzing this element are stored as its dependencies;
			// the inverter uses them to invalidate this file later.
			context.persistAndResetPhaseQueryInformation(phaseResultDependencyIndex);
		} finally {
			// The context is closed even when a storage error escapes, so per-element resources
			// are released.
			context.close();
		}
	}

	/** Prepares the {@link CheckContext}. */
	private void prepareContext(CheckContext context) throws SolmeRioException {

		CheckInfo checkInfo = executedCheck.getCheckInfo();
		Set<ECheckParameter> parameters = checkInfo.getParameters();
		context.setCheckInfo(checkInfo);

		// Finding properties depend on the element's language, so they are set again for every
		// check and element.
		context.setFindingProperties(checkInfo.checkFindingPropertiesByLanguage.getFindingProperties(
				context.getLanguage()));
		prepareContext(context, parameters);
	}

}
