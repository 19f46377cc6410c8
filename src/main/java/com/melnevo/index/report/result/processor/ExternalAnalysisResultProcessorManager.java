/*
 * Maps each kind of external analysis import info to the processor that handles its results, and
 * owns one instance of every processor. The constructor fills the map, callers look processors up
 * by import info class, and initSharedIndices must run before processing so that the processors
 * that need them hold the shared indices. The test details and test execution processors both
 * receive this manager's own test execution path index, so they read and write the same instance.
 * At the end, persistAll writes every processor's collected data for one commit and then clears
 * all of them for the next run.
 */
package com.melnevo.index.report.result.processor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.tests.TestExecutionPathIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoSpecItems;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Delegates test execution and coverage items to the respective processors and
 * initializes shared indices within these processors.
 */
public class ExternalAnalysisResultProcessorManager {

	/**
	 * Manages the paths that are used to store test execution, also used by the
	 * {@link ExternalAnalysisResultTestDetailsProcessor} and
	 * {@link ExternalAnalysisResultTestExecutionProcessor}.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionPathIndex testExecutionPathIndex;

	/** Processor for {@link ExternalAnalysisImportInfoTestDetails}. */
	@StepParameterObject
	private final ExternalAnalysisResultTestDetailsProcessor testDetailResultProcessor = new ExternalAnalysisResultTestDetailsProcessor();

	/** Processor for {@link ExternalAnalysisImportInfoTestExecution}. */
	@StepParameterObject
	private final ExternalAnalysisResultTestExecutionProcessor testExecutionResultProcessor = new ExternalAnalysisResultTestExecutionProcessor();

	/** Processor for {@link ExternalAnalysisImportInfoMultiFileRangeCoverage}. */
	@StepParameterObject
	private final ExternalAnalysisResultMultiFileRangeCoverageProcessor coverageUnitResultProcessor = new ExternalAnalysisResultMultiFileRangeCoverageProcessor();

	/** Processor for {@link ExternalAnalysisImportInfoLineCoverage}. */
	@StepParameterObject
	private final ExternalAnalysisResultLineCoverageProcessor lineCoverageProcessor = new ExternalAnalysisResultLineCoverageProcessor();

	/** Processor for {@link ExternalAnalysisImportInfoProbeCoverage}. */
	@StepParameterObject
	private final ExternalAnalysisResultProbeCoverageProcessor probeCoverageProcessor = new ExternalAnalysisResultProbeCoverageProcessor();

	/** Processor for {@link ExternalAnalysisImportInfoFindings}. */
	@StepParameterObject
	private final ExternalAnalysisResultFindingsProcessor findingsProcessor = new ExternalAnalysisResultFindingsProcessor();

	/** Processor for {@link ExternalAnalysisImportInfoProcessStepInfo}. */
	@StepParameterObject
	private final ExternalAnalysisResultProcessStepInfoProcessor processStepProcessor = new ExternalAnalysisResultProcessStepInfoProcessor();

	/** Processor for {@link ExternalAnalysisImportInfoIssues}. */
	@StepParameterObject
	private final ExternalAnalysisResultIssuesProcessor issuesProcessor = new ExternalAnalysisResultIssuesProcessor();

	/** Processor for {@link ExternalAnalysisImportInfoSpecItems}. */
	@StepParameterObject
	private final ExternalAnalysisResultSpecItemProcessor specItemsProcessor = new ExternalAnalysisResultSpecItemProcessor();

	/** Map of import info class to processor. */
	private final Map<Class<? extends ExternalAnalysisImportInfo<?>>, ExternalAnalysisResultProcessorBase<?, ?>> processorsByImportInfoClass;

	/**
	 * Field initializers run before the constructor body, so every processor already exists when
	 * it is registered here; nine import info classes are registered, each with its own processor.
	 */
	public ExternalAnalysisResultProcessorManager() {
		processorsByImportInfoClass = new HashMap<>();

		register(ExternalAnalysisImportInfoTestDetails.class, testDetailResultProcessor);
		register(ExternalAnalysisImportInfoTestExecution.class, testExecutionResultProcessor);
		register(ExternalAnalysisImportInfoMultiFileRangeCoverage.class, coverageUnitResultProcessor);
		register(ExternalAnalysisImportInfoLineCoverage.class, lineCoverageProcessor);
		register(ExternalAnalysisImportInfoProbeCoverage.class, probeCoverageProcessor);
		register(ExternalAnalysisImportInfoProcessStepInfo.class, processStepProcessor);
		register(ExternalAnalysisImportInfoIssues.class, issuesProcessor);
		register(ExternalAnalysisImportInfoSpecItems.class, specItemsProcessor);
		// Findings is registered through registerUnsafe, whose bounds do not tie the import info's
		// type argument to the processor's data type, so the compiler accepts this pairing without
		// that check.
		registerUnsafe(ExternalAnalysisImportInfoFindings.class, findingsProcessor);
	}

	/** Register external analysis result processor. */
	public <T, R extends ExternalAnalysisResult<T>, I extends ExternalAnalysisImportInfo<T>> void register(
			Class<I> importInfoClass, ExternalAnalysisResultProcessorBase<T, R> processor) {
		// The bounds of this public method make the compiler check that the import info class and
		// the processor share the same data type T before the entry is stored.
		registerUnsafe(importInfoClass, processor);
	}

	/** Register external analysis result processor. */
	private <T, R extends ExternalAnalysisResult<T>, I extends ExternalAnalysisImportInfo<?>> void registerUnsafe(
			Class<I> importInfoClass, ExternalAnalysisResultProcessorBase<T, R> processor) {
		// HashMap.put replaces any earlier entry, so registering a second processor for the same
		// class silently drops the first one.
		processorsByImportInfoClass.put(importInfoClass, processor);
	}
	/** Return supported external analysis import info classes. */
	public Set<Class<? extends ExternalAnalysisImportInfo<?>>> getSupportedExternalAnalysisImportInfoClasses() {
		// This is the map's live key set view: later registrations show up in it, and removing a
		// class from it also removes that class's processor.
		return processorsByImportInfoClass.keySet();
	}

	/** Gets processor for given import info class. */
	public ExternalAnalysisResultProcessorBase getProcessorForImportClass(
			Class<? extends ExternalAnalysisImportInfo> infoClass) {
		// The lookup uses exact Class equality, so a subclass of a registered import info class
		// finds no processor and fails the assertion below.
		ExternalAnalysisResultProcessorBase<?, ?> processor = processorsByImportInfoClass.get(infoClass);
		CCSMAssert.isNotNull(processor, "No processor for info of type " + infoClass.getName() + " registered!");
		return processor;
	}

	/** Gets all processors. */
	public Collection<ExternalAnalysisResultProcessorBase<?, ?>> getAllProcessors() {
		// A live view of the map's values, iterated in HashMap order rather than registration
		// order, so persistAll persists processors in that order.
		return processorsByImportInfoClass.values();
	}

	/** Sets shared indices on sub-processors. */
	public void initSharedIndices(BasicTokenElementIndex basicTokenElementIndex,
			ElementHistoryIndex elementHistoryIndex) {
		// Both test processors get the same injected path index, because the execution processor
		// writes the paths that the details processor reads in processDeleted; only these four
		// processors receive shared indices here.
		testDetailResultProcessor.setTestExecutionPathIndex(testExecutionPathIndex);
		testExecutionResultProcessor.setTestExecutionPathIndex(testExecutionPathIndex);
		coverageUnitResultProcessor.setBasicTokenElementIndex(basicTokenElementIndex);
		processStepProcessor.setElementHistoryIndex(elementHistoryIndex);
	}

	/**
	 * Persists and resets all processors.
	 */
	public void persistAll(CommitDescriptor schedulingCommit) throws StorageException {
		Collection<ExternalAnalysisResultProcessorBase<?, ?>> processors = getAllProcessors();

		// If one processor's persist throws, the processors after it are not persisted, but the
		// exception still propagates to the caller.
		try {
			for (ExternalAnalysisResultProcessorBase<?, ?> processor : processors) {
				processor.persist(schedulingCommit);
			}
		} finally {
			// Reset runs in finally, so every processor is cleared even after a failed persist,
			// and no collected data carries over into the next run.
			processors.forEach(ExternalAnalysisResultProcessorBase::reset);
		}
	}
}
