package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultCompileCommandProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultDependencyInfoProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorBase;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorManager;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoCompilationCommand;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoDependencyInfo;

/**
 * Keeps the integrated external analysis results in step with the code. The {@link ExternalAnalysisResultsPersister}
 * only removes results for paths that an upload deletes; when a code commit deletes files, this step removes their
 * results (findings, coverage, compile commands, dependencies) from every partition. Results of added or changed files
 * are integrated again by the persister with the next upload of their partition.
 */
public class ExternalAnalysisResultsUpdater extends AnalysisStepBase {

	/** The changed code files. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The partitions that received uploads. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/** The processors that remove the results of their type. */
	@StepParameterObject
	private final ExternalAnalysisResultProcessorManager processorManager = new ExternalAnalysisResultProcessorManager();

	/** Removes dependency infos (registered beside the manager's processors, as in the persister). */
	@StepParameterObject
	private final ExternalAnalysisResultDependencyInfoProcessor dependencyProcessor = new ExternalAnalysisResultDependencyInfoProcessor();

	/** Removes compile commands (registered beside the manager's processors, as in the persister). */
	@StepParameterObject
	private final ExternalAnalysisResultCompileCommandProcessor compilationCommandsProcessor = new ExternalAnalysisResultCompileCommandProcessor();

	/**
	 * Only files deleted by the code commit are handled here; the delta's added and changed keys
	 * are not read.
	 */
	@Override
	public void execute() throws StorageException {
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		// With no deletions, the step returns before it registers processors or reads partitions.
		if (deletedPaths.isEmpty()) {
			return;
		}
		// The two extra processors are registered on every run that has deletions, so
		// getAllProcessors below also yields them.
		processorManager.register(ExternalAnalysisImportInfoCompilationCommand.class, compilationCommandsProcessor);
		processorManager.register(ExternalAnalysisImportInfoDependencyInfo.class, dependencyProcessor);
		// Every known partition is used because a deleted path may have results in any partition
		// that received an upload.
		List<String> partitions = externalAnalysisPartitionIndex.getAllPartitions();

		for (ExternalAnalysisResultProcessorBase<?, ?> processor : processorManager.getAllProcessors()) {
			List<PartitionAndPath> deleted = new ArrayList<>();
			// Each relevant path is paired with every partition. For example, 2 relevant paths and
			// 3 partitions give 6 entries.
			for (String path : processor.filterToRelevantStringPaths(deletedPaths)) {
				for (String partition : partitions) {
					deleted.add(new PartitionAndPath(partition, path));
				}
			}
			// A processor with no relevant deleted path is not called at all.
			if (!deleted.isEmpty()) {
				processor.processDeleted(deleted, getSchedulingCommit());
			}
		}
	}
}
