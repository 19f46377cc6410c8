/*
 * Keeps the abbreviation index in step with file changes: deleted files lose their entry, and each
 * added or changed file is re-read from the content index, parsed for abbreviation definitions,
 * and stored under its path, or removed when it defines none.
 */
package com.melnevo.index.simulink.tracing;

import java.util.HashMap;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/** Keeps the {@link TracelinkAbbreviationIndex} up to date with the abbreviations defined in the changed files. */
public class TracelinkAbbreviationIndexSynchronizer extends AnalysisStepBase {

	/** The changed files. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The files. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The abbreviations. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TracelinkAbbreviationIndex abbreviationIndex;

	@Override
	public void execute() throws StorageException {
		// Deleted files must drop their entries, or getAbbreviationsForFile would still merge them
		// into their folder's abbreviations.
		abbreviationIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		// Elements are paired with paths by position, so element i is the content of changedPaths
		// at i.
		List<TokenElementInfo> elements = contentIndex.getValues(changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			// A missing element counts as a file with no definitions.
			HashMap<String, String> abbreviations = elements.get(i) == null ? new HashMap<>()
					: SimulinkTraceLinkUtils.parseAbbreviations(elements.get(i).getText());
			// Removing rather than storing an empty map lets stale abbreviations from an earlier
			// version disappear.
			if (abbreviations.isEmpty()) {
				abbreviationIndex.removeValue(changedPaths.get(i));
			} else {
				abbreviationIndex.setValue(changedPaths.get(i), abbreviations);
			}
		}
	}
}
