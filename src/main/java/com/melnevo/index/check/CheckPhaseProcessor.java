/*
 * Runs the configured extraction phases over every added or changed element and records their
 * values in the phase result index. execute resolves the phase names into instances, removes
 * results of deleted paths, then hands each element handled by the check framework to
 * processElement, which reuses one shared context. Values gather in memory per phase class and
 * uniform path and are written in a single store call at the end.
 */
package com.melnevo.index.check;

import eu.cqse.check.framework.core.phase.IExtractedValue;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;
import eu.cqse.check.framework.core.registry.CheckRegistry;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Processor that runs registered and selected check phases.
 */
public class CheckPhaseProcessor extends CheckProcessorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** List of phases parsed in {@link #execute()} */
	private final List<IGlobalExtractionPhase<?, ?>> phases = new ArrayList<>();

	/** see {@link #phaseNames} */
	public static final String PHASE_PARAMETER = "phase.name";

	/** Names of the phases to use */
	@StepParameter(value = PHASE_PARAMETER, optional = true)
	private final List<String> phaseNames = new ArrayList<>();

	/** Context reused for all processed elements. */
	private TokenElementContext context;

	/** All extracted values of the current execution */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues = new HashMap<>();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckPhaseResultIndex resultIndex;

	@Override
	public void execute() throws StorageException {
		// With no configured phase names, nothing is removed or stored, not even for deleted
		// paths.
		if (phaseNames.isEmpty()) {
			return;
		}
		for (String phaseName : phaseNames) {
			Class<?> phaseClass = CheckRegistry.getInstance().getCheckPhase(phaseName);
			try {
				// Each phase needs a public no-argument constructor; a failure on any name logs
				// and ends execute before deletions or extraction happen.
				phases.add((IGlobalExtractionPhase<?, ?>) phaseClass.getConstructor().newInstance());
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				LOGGER.error(e.toString(), e);
				return;
			}
		}

		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// Deleted paths lose their results for every configured phase, not only those whose
			// languages matched.
			resultIndex.remove(contentDelta.getDeletedKeysAsStrings(), CollectionUtils.map(phases, Object::getClass));
		}

		// The field is set so processElement can reach the context; try-with-resources closes it
		// once all elements are done.
		try (TokenElementContext context = new TokenElementContext()) {
			this.context = context;
			List<TokenElementInfo> elements = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());

			for (TokenElementInfo tokenElementInfo : elements) {
				if (!elementIsHandledByCheckFramework(tokenElementInfo)) {
					continue;
				}

				processElement(tokenElementInfo);
			}
		}

		if (!extractedValues.isEmpty()) {
			resultIndex.storeValues(extractedValues);
		}
	}

	/**
	 * Processes a single {@link TokenElementInfo} element, executing all phases
	 * that support its language.
	 */
	private void processElement(TokenElementInfo element) throws StorageException {
		if (ArchitectureDefinition.isArchitectureFile(element.getUniformPath())) {
			return;
		}

		// Resetting binds the shared context to this element, so earlier elements' state does not
		// leak into its phases.
		context.reset(element);

		for (IGlobalExtractionPhase<?, ?> phase : phases) {
			// A phase runs only when its language set contains the element's language; others
			// leave no entry for this path.
			if (!phase.getLanguages().contains(element.getLanguage())) {
				continue;
			}

			try {
				// Context parameters are prepared per phase, since each phase declares what it
				// requires.
				prepareContext(context, phase.getRequiredContextParameters());

				getProfilingMonitor().startProfiling(phase.getClass().getSimpleName());
				List<? extends IExtractedValue<?>> values = phase.extract(context);

				for (IExtractedValue<?> value : values) {
					// Each extracted value must belong to the element being processed; the message
					// is built lazily, only on failure.
					CCSMAssert.isTrue(value.getUniformPath().equals(context.getUniformPath()),
							() -> "Expected that IExtractedValue of phase " + phase.getClass().getSimpleName()
							+ " has current UniformPath (" + context.getUniformPath() + "). Was "
							+ value.getUniformPath() + " instead.");
				}

				// The list is recorded even when empty, so an element with no values still gets an
				// entry for that phase.
				extractedValues.computeIfAbsent((Class<? extends IGlobalExtractionPhase<?, ?>>) phase.getClass(),
						(x) -> new PairList<>()).add(element.getUniformPath(),
						values);
			} catch (Throwable e) {
				// Any failure, including a failed assertion, is logged and only skips this phase
				// for this element.
				LOGGER.error("Error executing custom check '" + phase.getClass().getCanonicalName() + "' on "
						+ element + ". Skipping check.", e);
			}
			getProfilingMonitor().stopProfiling(phase.getClass().getSimpleName());
		}
	}
}
