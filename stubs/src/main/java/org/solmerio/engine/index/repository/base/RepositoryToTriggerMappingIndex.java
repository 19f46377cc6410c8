// Stand-in for the host engine's org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Maps repository URLs (or names) to the names of the project's change retriever triggers that read them, so that a
 * repository event can schedule the right triggers.
 */
@Index(name = "repository-to-trigger-mapping")
public class RepositoryToTriggerMappingIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public RepositoryToTriggerMappingIndex(IStore store) {
		super(store);
	}

	/** Adds the trigger to those of the repository. */
	public void insertMapping(String repository, String triggerName) throws StorageException {
		List<String> triggerNames = getTriggerNamesForURL(repository);
		if (!triggerNames.contains(triggerName)) {
			triggerNames.add(triggerName);
			store.putWithString(repository, StorageUtils.serialize(new ArrayList<>(triggerNames)));
		}
	}

	/** Removes the trigger from those of the repository. */
	public void removeMapping(String repository, String triggerName) throws StorageException {
		List<String> triggerNames = getTriggerNamesForURL(repository);
		if (triggerNames.remove(triggerName)) {
			if (triggerNames.isEmpty()) {
				store.removeWithString(repository);
			} else {
				store.putWithString(repository, StorageUtils.serialize(new ArrayList<>(triggerNames)));
			}
		}
	}

	/** Returns the names of the triggers that read the repository (a new, changeable list). */
	public List<String> getTriggerNamesForURL(String repository) throws StorageException {
		byte[] value = store.getWithString(repository);
		if (value == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(StorageUtils.deserializeStringList(value));
	}
}
