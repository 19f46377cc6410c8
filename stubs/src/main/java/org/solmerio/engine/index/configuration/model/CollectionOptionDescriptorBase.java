// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import java.util.ArrayList;
import java.util.List;

/** Base class of the descriptors of options that hold several values (one per line or separated by commas). */
public abstract class CollectionOptionDescriptorBase {

	/** Returns the values of an option's text: one per line or comma, trimmed, without empty and "##" comment lines (none for null). */
	public static List<String> parseStringToListOfStrings(String value) {
		List<String> values = new ArrayList<>();
		if (value == null) {
			return values;
		}
		for (String line : value.split("[\\n,]")) {
			String trimmed = line.trim();
			if (!trimmed.isEmpty() && !trimmed.startsWith("##")) {
				values.add(trimmed);
			}
		}
		return values;
	}
}
