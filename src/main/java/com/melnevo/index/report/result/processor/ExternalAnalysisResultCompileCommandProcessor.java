/*
 * Collects compile commands from external analysis results for code paths and writes them to the
 * compile command index keyed by uniform path alone, so the partition passed to extract plays no
 * part. The extract method buffers each command in a pair list, persist writes the whole buffer in
 * one call, and reset empties it. Without reset between batches, earlier commands stay in the
 * buffer and the next persist writes them again. Deletions bypass the buffer and go straight to
 * the index.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultCompilationCommand;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Processes the compile commands of C/C++ files uploaded with compilation databases. Stores them in the
 * {@link CompileCommandIndex} (which does not know partitions: the latest command of a file wins).
 */
public class ExternalAnalysisResultCompileCommandProcessor
		extends ExternalAnalysisResultProcessorBase<CompilationCommand, ExternalAnalysisResultCompilationCommand> {

	/** The index the commands are written into. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CompileCommandIndex compileCommandIndex;

	/** The commands to write, by uniform path. */
	private final PairList<String, CompilationCommand> pathsAndCommands = new PairList<>();

	/**
	 * Restricts this processor to code paths, as the dependency processor does.
	 */
	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isCodePath();
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.COMPILATION_COMMANDS;
	}

	@Override
	public Class<ExternalAnalysisResultCompilationCommand> getResultClass() {
		return ExternalAnalysisResultCompilationCommand.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
			ExternalAnalysisResultCompilationCommand analysisResult, CommitDescriptor commit,
			BasicTokenElementInfo element) {
		// Duplicates are not merged here: a path extracted twice adds two pairs to the list. Every
		// result is accepted, so the method always returns true.
		pathsAndCommands.add(uniformPath.toString(), analysisResult.getData());
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Skips the index call when nothing was extracted since the last reset.
		if (!pathsAndCommands.isEmpty()) {
			compileCommandIndex.putCommands(pathsAndCommands);
		}
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Only the uniform path of each deleted entry is kept, because the index stores commands
		// without partitions. Deleting a path in one partition therefore removes its command for
		// every partition. An empty collection still leads to one removeCommands call with an
		// empty list.
		List<String> uniformPaths = new ArrayList<>();
		for (PartitionAndPath partitionAndPath : deletedPartitionAndPaths) {
			uniformPaths.add(partitionAndPath.getUniformPath());
		}
		compileCommandIndex.removeCommands(uniformPaths);
	}

	@Override
	public void reset() {
		// Drops the buffered commands so they are not written again by the next persist.
		pathsAndCommands.clear();
	}
}
