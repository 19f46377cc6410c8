package com.melnevo.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the project options of a project, keyed by {@code scope:name} or {@code scope:name:id}. */
@Index(name = ProjectOptionIndex.NAME, options = EStorageOption.BACKUP)
public class ProjectOptionIndex extends SerializationBasedValueIndex<IOption> implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "project-options";

	/** Creates the index on the given store. */
	public ProjectOptionIndex(IStore store) {
		// Keys are built by OptionDescriptorRegistryBase.makeKey, so reads and writes must build
		// them the same way.
		super(store);
	}
}
