package com.melnevo.index.check;

import eu.cqse.check.framework.core.option.CheckOptionWrapper;

import java.util.ArrayList;
import java.util.List;

/** The descriptors of the options of the custom checks, from which the option store for the checks is created. */
public class CheckOptionDescriptorRegistry {

	/** The descriptors. */
	private final List<CheckOptionDescriptor<?>> descriptors = new ArrayList<>();

	/** Adds a descriptor for the option of the check and returns it. */
	public <T> CheckOptionDescriptor<T> addFromOption(String checkIdentifier, CheckOptionWrapper<T> option) {
		CheckOptionDescriptor<T> descriptor = new CheckOptionDescriptor<>(checkIdentifier, option);
		// Descriptors keep insertion order. Adding the same option twice gives two descriptors,
		// and both are put into the store.
		descriptors.add(descriptor);
		return descriptor;
	}

	/** Creates the store of the current values of all options. */
	public CheckOptionStore createOptionStore() {
		CheckOptionStore store = new CheckOptionStore();
		for (CheckOptionDescriptor<?> descriptor : descriptors) {
			// Values are read at call time, so the store holds what was stored into the
			// descriptors before this call.
			store.putValue(descriptor.getCheckIdentifier(), descriptor.getOption().getName(), descriptor.retrieveValue(),
					descriptor.getOption().getType());
		}
		return store;
	}
}
