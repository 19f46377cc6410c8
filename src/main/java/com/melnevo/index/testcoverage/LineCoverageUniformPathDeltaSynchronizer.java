package com.melnevo.index.testcoverage;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Read all added, changed and deleted keys from the {@link LineCoverageIndex} and store all affected paths into the
 * {@link LineCoverageUniformPathDeltaIndex}. Please note the keys also contain the partition, while only the path is
 * stored.
 */
public class LineCoverageUniformPathDeltaSynchronizer extends AnalysisStepBase {

	/** The line coverage index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected LineCoverageIndex lineCoverageIndex;
	/**
	 * Delta of the Line Coverage Index. This includes which keys in the index were either added, changed or deleted.
	 */
	@DeltaSource(LineCoverageIndex.class)
	protected KeyDelta lineCoverageDelta;
	/** Write those uniform paths that were modified in the {@link LineCoverageUniformPathDeltaIndex} */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected LineCoverageUniformPathDeltaIndex lineCoverageUniformPathDeltaIndex;

	/**
	 * Runs once per scheduling commit, so every path written here carries that commit's timestamp.
	 */
	@Override
	public void execute() throws StorageException {
		// We get one entry per changed file and partition --> we group by only the paths
		Set<String> pathsToUpdate = Stream
				.concat(lineCoverageDelta.getAddedOrChangedKeysAsStrings().stream(),
						lineCoverageDelta.getDeletedKeysAsStrings().stream())
				.filter(key -> !key.equals("#-#partition-list#-#"))
				.map(entry -> PartitionIndexBase.splitKey(entry).getUniformPath())
				.collect(Collectors.toSet());

		// Deleted keys are included, so a path whose coverage was removed is still recorded as
		// changed.
		lineCoverageUniformPathDeltaIndex.addOrUpdatePaths(pathsToUpdate, getSchedulingCommit());
	}

}
