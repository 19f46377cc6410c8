/*
 * An analysis step that takes the deleted keys from the content delta of the token element index
 * and removes the parse log entries stored under those same keys, so entries of deleted files do
 * not stay behind in the parse log index.
 */
package com.melnevo.index.parse_log;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** Removes the parse log entries of deleted files from the {@link ParseLogIndex}. */
public class ParseLogSynchronizer extends AnalysisStepBase {

	/** Code delta. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** Output. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParseLogIndex parseLogIndex;

	@Override
	public void execute() throws StorageException {
		// Skips the index write when no key was deleted, so an unchanged delta leaves the index
		// untouched.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			parseLogIndex.removeLogEntries(contentDelta.getDeletedKeysAsStrings());
		}
	}
}
