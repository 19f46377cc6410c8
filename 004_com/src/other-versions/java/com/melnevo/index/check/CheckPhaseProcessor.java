/*
 * Runs the check phases named by the step parameter over the elements that changed since the last
 * run, and persists the values each phase extracts. The execute method instantiates the phases
 * reflectively through the CheckRegistry and drops stored results for deleted paths. It then runs
 * every phase on the changed token elements and, only when some phase requests it, on changed
 * hidden basic elements. Both element passes append into the shared extractedValues map, keyed by
 * phase class and then by uniform path. That map is written to the result index in a single call
 * at the end.
 */
package com.melnevo.index.check;

import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.phase.IExtractedValue;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;
import eu.cqse.check.framework.core.registry.CheckRegistry;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.HiddenTokenElementDetail;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Executes the check phases.
 */
public class CheckPhaseProcessor extends CheckProcessorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final List<IGlobalExtractionPhase<?, ?>> phases = new ArrayList<>();

	/** Parameter name for a phase name. */
	public static final String PHASE_PARAMETER = "phase.name";

	/**
	 * Optional step parameter, so an empty list is the normal case when no phase is configured.
	 */
	@StepParameter(value = PHASE_PARAMETER, optional = true)
	private final List<String> phaseNames = new ArrayList<>();

	/** Stores the extracted values for all phases. */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues = new HashMap<>();

	/** Index to store values per file and the information about what has been queried. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckPhaseResultIndex resultIndex;

	@DeltaSource(value = BasicTokenElementIndex.class, indexName = "basic-token-elements")
	protected KeyDelta basicContentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BasicTokenElementIndex basicContentIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		if (phaseNames.isEmpty()) {
			// no phases are active, skip execution
			return;
		}

		// If any phase cannot be instantiated, execute returns at once, so no results are removed
		// or stored in this run; phases created before the failure stay in the phases list.
		for (String phaseName : phaseNames) {

			Class<?> phaseClass = CheckRegistry.getInstance().getCheckPhase(phaseName);
			try {
				phases.add((IGlobalExtractionPhase<?, ?>) phaseClass.getConstructor().newInstance());
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				LOGGER.error(e.toString(), e);
				return;
			}
		}

		// A path deleted in either delta is removed for every configured phase class, so stale
		// values do not outlive their file.
		Set<String> deletedPaths = CollectionUtils.unionSet(basicContentDelta.getDeletedKeysAsStrings(),
				contentDelta.getDeletedKeysAsStrings());
		if (!deletedPaths.isEmpty()) {
			resultIndex.remove(new ArrayList<>(deletedPaths),
					CollectionUtils.map(phases, IGlobalExtractionPhase::getClass));
		}

		List<String> changedTokenElementPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		runPhasesOnTokenElements(changedTokenElementPaths);

		// The hidden-element pass, and its extra index read, happens only when at least one phase
		// lists RUN_ON_HIDDEN_ELEMENTS among its required context parameters.
		boolean needsRunningOnHiddenElements = phases.stream().anyMatch(
				phase -> phase.getRequiredContextParameters().contains(ECheckParameter.RUN_ON_HIDDEN_ELEMENTS));
		if (needsRunningOnHiddenElements) {
			List<String> changedBasicElementPaths = basicContentDelta.getAddedOrChangedKeysAsStrings();
			List<BasicTokenElementInfo> changedHiddenBasicElements = determineChangedHiddenElements(
					changedTokenElementPaths, changedBasicElementPaths);
			runPhasesOnBasicTokenElements(changedHiddenBasicElements);
		}

		// The result index is written only when some phase produced a value list, including an
		// empty list, for some element.
		if (!extractedValues.isEmpty()) {
			resultIndex.storeValues(extractedValues);
		}
	}

	private @NonNull List<BasicTokenElementInfo> determineChangedHiddenElements(List<String> changedTokenElementPaths,
			List<String> changedBasicElementPaths)
			throws StorageException {
		// Hidden candidates are paths changed in the basic index but absent from the token element
		// delta. For example, basic paths [c, a, b] and token paths [b] give the sorted list [a,
		// c].
		List<String> changedHiddenPaths = CollectionUtils
				.sort(CollectionUtils.differenceSet(changedBasicElementPaths, changedTokenElementPaths));

		List<BasicTokenElementInfo> changedHiddenBasicElements = basicContentIndex.getValues(changedHiddenPaths);
		// Only elements carrying a HiddenTokenElementDetail are kept; any other basic element is
		// dropped before the phases run.
		changedHiddenBasicElements.removeIf(
				element -> element.getFirstDetailOfType(HiddenTokenElementDetail.class).isEmpty()
		);
		return changedHiddenBasicElements;
	}

	/**
	 * Creates and fills a {@link TokenElementContext} to be reused for each token element to be
	 * processed. This is done to avoid a lot of memory allocation overhead.
	 */
	private void runPhasesOnTokenElements(List<String> changedTokenElementPaths) throws StorageException {
		// A single context is reused for all elements and closed by try-with-resources, even when
		// reading from the content index throws.
		try (TokenElementContext context = new TokenElementContext()) {
			List<TokenElementInfo> elements = contentIndex.getValues(changedTokenElementPaths);
			for (TokenElementInfo tokenElementInfo : elements) {
				if (elementIsHandledByCheckFramework(tokenElementInfo)) {
					processElement(tokenElementInfo, context);
				}
			}
		}
	}

	private void processElement(TokenElementInfo element, TokenElementContext context) {
		// The context must be reset to the element before any phase runs, because prepareContext
		// and extract read the current element from it.
		context.reset(element);
		for (IGlobalExtractionPhase<?, ?> phase : phases) {
			// A phase runs only on elements whose language it declares.
			if (!phase.getLanguages().contains(element.getLanguage())) {
				continue;
			}

			try {
				prepareContext(context, phase.getRequiredContextParameters());

				// The matching stopProfiling call sits after the catch block, so it is reached
				// whether or not the phase threw.
				getProfilingMonitor().startProfiling(phase.getClass().getSimpleName());
				List<? extends IExtractedValue<?>> values = phase.extract(context);
				for (IExtractedValue<?> value : values) {
					// Every extracted value must belong to the element being processed, because
					// the values are stored under that element's path.
					CCSMAssert.isTrue(value.getUniformPath().equals(context.getUniformPath()),
							() -> "Expected that IExtractedValue of phase "
									+ phase.getClass().getSimpleName()
									+ " has current UniformPath ("
									+ context.getUniformPath() + "). Was " + value.getUniformPath()
									+ " instead.");
				}

				// Values are appended per phase class as a (uniform path, values) pair. An empty
				// value list is still added, so the path appears in what is stored.
				extractedValues
						.computeIfAbsent(phase.getClass(), x -> new PairList<>())
						.add(element.getUniformPath(), values);
			} catch (Throwable e) {
				// An error in one phase must not stop the processing of the other phases.
				LOGGER.error("Error executing custom check phase '"
						+ phase.getClass().getCanonicalName()
						+ "' on " + element + ". Skipping phase.", e);
			}
			getProfilingMonitor().stopProfiling(phase.getClass().getSimpleName());
		}
	}

	/**
	 * Creates and fills a {@link TokenElementContext} to be reused for each hidden token element to be
	 * processed. This is done to avoid a lot of memory allocation overhead.
	 */
	private void runPhasesOnBasicTokenElements(List<BasicTokenElementInfo> changedHiddenBasicElements) {
		try (TokenElementContext context = new TokenElementContext()) {
			for (BasicTokenElementInfo basicElement : changedHiddenBasicElements) {
				if (elementIsHandledByCheckFramework(basicElement)) {
					processBasicElement(basicElement, context);
				}
			}
		}
	}

	private void processBasicElement(BasicTokenElementInfo basicElement, TokenElementContext context) {
		context.reset(basicElement);
		for (IGlobalExtractionPhase<?, ?> phase : phases) {
			if (!phase.getLanguages().contains(basicElement.getLanguage())) {
				continue;
			}
			// Even in the hidden pass, phases that did not request RUN_ON_HIDDEN_ELEMENTS are
			// skipped, so they never see hidden elements.
			if (!phase.getRequiredContextParameters().contains(ECheckParameter.RUN_ON_HIDDEN_ELEMENTS)) {
				continue;
			}

			try {
				prepareContext(context, phase.getRequiredContextParameters());

				getProfilingMonitor().startProfiling(phase.getClass().getSimpleName());
				List<? extends IExtractedValue<?>> values = phase.extract(context);
				for (IExtractedValue<?> value : values) {
					CCSMAssert.isTrue(value.getUniformPath().equals(context.getUniformPath()),
							() -> "Expected that IExtractedValue of phase "
									+ phase.getClass().getSimpleName()
									+ " has current (hidden) UniformPath ("
									+ context.getUniformPath() + "). Was " + value.getUniformPath()
									+ " instead.");
				}

				// Hidden-element results share the same map as the normal token element results
				// and are stored together at the end of execute.
				extractedValues
						.computeIfAbsent(phase.getClass(), x -> new PairList<>())
						.add(basicElement.getUniformPath(), values);
			} catch (Throwable e) {
				// An error in one phase must not stop the processing of the other phases.
				LOGGER.error("Error executing custom check phase '"
						+ phase.getClass().getCanonicalName()
						+ "' on hidden element "
						+ basicElement + ". Skipping phase.", e);
			}
			getProfilingMonitor().stopProfiling(phase.getClass().getSimpleName());
		}
	}
}
