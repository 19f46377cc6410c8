/*
 * Persists Task objects in a compressed, backed-up project index without rollback, keyed by the
 * decimal string of the task id. setTask writes one entry and getAllTasks reads every stored task
 * back.
 */
package com.melnevo.index.task;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Index storing info about tasks. */
@Index(name = TaskIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP })
public class TaskIndex extends SerializationBasedValueIndex<Task> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "tasks";

	/** Constructor. */
	public TaskIndex(IStore store) {
		super(store);
	}

	/** Sets the information for the task */
	public void setTask(int taskId, Task task) throws StorageException {
		// Negative ids fail the assertion before anything is written; the check also admits id 0.
		CCSMAssert.isTrue(taskId >= 0, "id must be positive");
		// Id 7 is stored under the key "7", so a given id always maps to the same key.
		setValue(String.valueOf(taskId), task);
	}

	/** Gets all stored tasks */
	public List<Task> getAllTasks() throws StorageException {
		// Keeps only the values of all entries, dropping their string keys.
		return getAllEntries().extractSecondList();
	}

}
