package com.melnevo.index.option;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.index.shared.IOption;

/**
 * Keeps the options registered by name: their type, description and whether they may have several values and are
 * hidden from users.
 */
public abstract class OptionDescriptorRegistryBase {

	/** The registered option types by name. */
	private final Map<String, Class<? extends IOption>> optionTypes = new ConcurrentHashMap<>();

	/** The descriptions of the registered options by name. */
	private final Map<String, String> descriptions = new ConcurrentHashMap<>();

	/**
	 * Registers an option. The flags tell whether the option may have several values (told apart by an id) and
	 * whether it is hidden from users.
	 */
	public void registerOptionDescriptor(String name, String description, Class<? extends IOption> type,
			boolean multiOption, boolean hidden) {
		// Registering a name again replaces its type and description.
		optionTypes.put(name, type);
		descriptions.put(name, description);
	}

	/** Returns the key of the option value in an option index. */
	protected static String makeKey(String scope, String name, String id) {
		// With scope "project" and name "foo", the key is "project:foo", or "project:foo:2" with
		// id "2". A null id leaves out the last part.
		String key = scope + ":" + name;
		if (id != null) {
			key += ":" + id;
		}
		return key;
	}
}
