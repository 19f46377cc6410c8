package com.melnevo.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/** Knows the project options that were registered, and reads their values from a project's option index. */
public class ProjectOptionRegistry extends OptionDescriptorRegistryBase {

	/** The single instance. */
	private static final ProjectOptionRegistry INSTANCE = new ProjectOptionRegistry();

	/** Returns the single instance. */
	public static ProjectOptionRegistry getInstance() {
		return INSTANCE;
	}

	/** Returns the stored value of the option in the scope (and with the id, if given), or {@code null}. */
	public <T extends IOption> T getOption(String scope, String name, String id, Class<T> type,
			ProjectOptionIndex index) throws StorageException {
		// A value stored under another type throws ClassCastException here. A null value passes
		// the cast and is returned as null.
		return type.cast(index.getValue(makeKey(scope, name, id)));
	}
}
