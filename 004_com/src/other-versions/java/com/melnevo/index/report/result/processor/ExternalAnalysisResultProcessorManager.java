/*
 * Owns one instance of each result processor and maps each import info class to its processor, so
 * callers can look up the right processor for an import. The constructor registers all nine pairs.
 * The generic register method checks at compile time that the data type of the info class and of
 * the processor match. initSharedIndices hands the shared indices to the coverage and process step
 * processors. persistAll persists every registered processor with the scheduling commit and then
 * resets all of them, even when a persist throws.
 */
package com.melnevo.index.report.result.processor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoExecutionUnit;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoSpecItems;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Manager for {@link ExternalAnalysisResultProcessorBase classes} which handle {@link ExternalAnalysisResult}.
 */
public class ExternalAnalysisResultProcessorManager {

	@StepParameterObject
	private final ExternalAnalysisResultExecutionUnitProcessor executionUnitResultProcessor =
			new ExternalAnalysisResultExecutionUnitProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultTestExecutionProcessor testExecutionResultProcessor =
			new ExternalAnalysisResultTestExecutionProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultMultiFileRangeCoverageProcessor coverageUnitResultProcessor =
			new ExternalAnalysisResultMultiFileRangeCoverageProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultLineCoverageProcessor lineCoverageProcessor =
			new ExternalAnalysisResultLineCoverageProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultProbeCoverageProcessor probeCoverageProcessor =
			new ExternalAnalysisResultProbeCoverageProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultFindingsProcessor findingsProcessor =
			new ExternalAnalysisResultFindingsProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultProcessStepInfoProcessor processStepProcessor =
			new ExternalAnalysisResultProcessStepInfoProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultIssuesProcessor issuesProcessor =
			new ExternalAnalysisResultIssuesProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultSpecItemProcessor specItemsProcessor =
			new ExternalAnalysisResultSpecItemProcessor();

	/**
	 * Keys are exact class objects, so a subclass of a registered info class finds no processor in
	 * getProcessorForImportClass.
	 */
	private final Map<Class<? extends ExternalAnalysisImportInfo<?>>,
			ExternalAnalysisResultProcessorBase<?, ?>> processorsByImportInfoClass =
			new HashMap<>();

	/**
	 * The order of registration does not set the order of persistAll, which follows the HashMap's
	 * iteration order of its values.
	 */
	public ExternalAnalysisResultProcessorManager() {

		register(ExternalAnalysisImportInfoExecutionUnit.class, executionUnitResultProcessor);
		register(ExternalAnalysisImportInfoTestExecution.class, testExecutionResultProcessor);
		register(ExternalAnalysisImportInfoMultiFileRangeCoverage.class, coverageUnitResultProcessor);
		register(ExternalAnalysisImportInfoLineCoverage.class, lineCoverageProcessor);
		register(ExternalAnalysisImportInfoProbeCoverage.class, probeCoverageProcessor);
		register(ExternalAnalysisImportInfoProcessStepInfo.class, processStepProcessor);
		register(ExternalAnalysisImportInfoIssues.class, issuesProcessor);
		register(ExternalAnalysisImportInfoSpecItems.class, specItemsProcessor);
		// This type is generic, so it cannot be registered type-safely.
		registerUnsafe(ExternalAnalysisImportInfoFindings.class, findingsProcessor);
	}

	/**
	 * Because T is shared by the info class and the processor, a processor whose data type differs
	 * from the info class's data type is a compile error. Registering the same class again
	 * replaces the earlier processor.
	 */
	public <T, R extends ExternalAnalysisResult<T>, I extends ExternalAnalysisImportInfo<T>>
	void register(Class<I> importInfoClass, ExternalAnalysisResultProcessorBase<T, R> processor) {
		// The type bounds ensure that the T of both parameters match.
		registerUnsafe(importInfoClass, processor);
	}

	/**
	 * The info class bound is a wildcard here, so any info class is accepted whatever its data
	 * type; this is what lets the generic findings info class be registered.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T, R extends ExternalAnalysisResult<T>, I extends ExternalAnalysisImportInfo<?>> void registerUnsafe(
			Class<I> importInfoClass, ExternalAnalysisResultProcessorBase<T, R> processor) {
		processorsByImportInfoClass.put(importInfoClass, processor);
	}

	public Set<Class<? extends ExternalAnalysisImportInfo<?>>> getSupportedExternalAnalysisImportInfoClasses() {
		// Returns the map's key set view rather than a copy.
		return processorsByImportInfoClass.keySet();
	}

	/**
	 * Returns a raw type, so callers must use it without checked type arguments.
	 */
	public ExternalAnalysisResultProcessorBase getProcessorForImportClass(
			Class<? extends ExternalAnalysisImportInfo> infoClass) {
		ExternalAnalysisResultProcessorBase<?, ?> processor = processorsByImportInfoClass.get(infoClass);
		// An unregistered class fails this assertion, and the message names the class, e.g. "No
		// processor for info of type X registered!".
		CCSMAssert.isNotNull(processor, "No processor for info of type " + infoClass.getName() + " registered!");
		return processor;
	}

	public Collection<ExternalAnalysisResultProcessorBase<?, ?>> getAllProcessors() {
		// A values view of the map, so it holds every registered processor once per registered
		// class.
		return processorsByImportInfoClass.values();
	}

	/**
	 * Initializes indices shared by multiple result processors.
	 *
	 * @param basicTokenElementIndex The basic token element index for the coverage processor.
	 */
	public void initSharedIndices(BasicTokenElementIndex basicTokenElementIndex,
								  ElementHistoryIndex elementHistoryIndex) {
		// Only the coverage and process step processors receive these indices; no other processor
		// is given them here.
		coverageUnitResultProcessor.setBasicTokenElementIndex(basicTokenElementIndex);
		processStepProcessor.setElementHistoryIndex(elementHistoryIndex);
	}

	/**
	 * Persists the results of all processors.
	 *
	 * @param schedulingCommit the commit that scheduled this external analysis result processing.
	 */
	public void persistAll(CommitDescriptor schedulingCommit) throws StorageException {
		Collection<ExternalAnalysisResultProcessorBase<?, ?>> processors = getAllProcessors();
		try {
			for (ExternalAnalysisResultProcessorBase<?, ?> processor : processors) {
				// If one persist throws, the processors after it are not persisted and the
				// exception propagates once the finally block has run.
				processor.persist(schedulingCommit);
			}
		} finally {
			// Resets every processor, including any whose persist failed or never ran, so buffered
			// results never carry over into the next run.
			processors.forEach(ExternalAnalysisResultProcessorBase::reset);
		}
	}
}
