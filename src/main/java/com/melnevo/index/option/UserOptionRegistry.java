package com.melnevo.index.option;

/** Knows the user options that were registered. */
public class UserOptionRegistry extends OptionDescriptorRegistryBase {

	/** The single instance. */
	private static final UserOptionRegistry INSTANCE = new UserOptionRegistry();

	/** Returns the single instance. */
	public static UserOptionRegistry getInstance() {
		// One registry per class loader, shared by all callers.
		return INSTANCE;
	}
}
