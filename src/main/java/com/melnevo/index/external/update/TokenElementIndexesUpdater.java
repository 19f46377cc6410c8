/*
 * Records element history for a commit. Each incoming element is compared with the stored element
 * index: a path with no stored entry gets an ADD history entry, and a path whose text differs gets
 * an EDIT entry. Only those paths are then written to the element index, and unchanged elements
 * produce nothing. History entries are stored before the element index.
 */
package com.melnevo.index.external.update;

import java.util.List;

import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link TokenElementIndexesUpdater} for updating {@link TokenElementIndex} and
 * {@link ElementHistoryIndex}.
 */
public class TokenElementIndexesUpdater {

	private final TokenElementIndex elementIndex;
	private final ElementHistoryIndex elementHistoryIndex;

	public TokenElementIndexesUpdater(TokenElementIndex elementIndex, ElementHistoryIndex elementHistoryIndex) {
		this.elementIndex = elementIndex;
		this.elementHistoryIndex = elementHistoryIndex;
	}

	/**
	 * Calculates and stores the history entries for all added files and
	 * revisions.
	 */
	public void calculateAndStoreAddedOrChangedHistory(CommitDescriptor commit,
			PairList<String, TokenElementInfo> elements) throws StorageException {

		// Values are fetched in one batch; the loop relies on the result being aligned by position
		// with elements, holding null for a path with no stored entry.
		List<TokenElementInfo> existingEntries = elementIndex.getValues(elements.extractFirstList());
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		PairList<String, TokenElementInfo> changedOrNewElements = new PairList<>();
		for (int i = 0; i < elements.size(); i++) {
			TokenElementInfo existingEntry = existingEntries.get(i);
			String uniformPath = elements.getFirst(i);
			if (existingEntry != null) {
				// Only the text is compared: stored "a" and new "a" produce nothing even if other
				// info differs, while new "b" produces an EDIT.
				if (!existingEntry.getText().equals(elements.getSecond(i).getText())) {
					// update changed revision for a existing file change
					historyEntries.add(uniformPath,
							new ElementHistoryEntry(ERepositoryChangeType.EDIT, commit));
					changedOrNewElements.add(uniformPath, elements.getSecond(i));
				}
			} else {
				// add new revision for a new file
				historyEntries.add(uniformPath,
						new ElementHistoryEntry(ERepositoryChangeType.ADD, commit));
				changedOrNewElements.add(uniformPath, elements.getSecond(i));
			}
		}
		// Both indexes get one batch write after the loop; for an empty input, both receive empty
		// lists.
		elementHistoryIndex.setValues(historyEntries);
		elementIndex.setValues(changedOrNewElements);
	}

}
