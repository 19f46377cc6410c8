// Stand-in for the host engine's org.solmerio.engine.index.option.ServerOptionRegistry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/** Knows the server options that were registered, and reads and writes their values in the option index. */
public class ServerOptionRegistry {

	/** The scope of server options in the option index keys. */
	private static final String SERVER_SCOPE = "server";

	/** The scope of user options (stored with the user name as id). */
	private static final String USER_SCOPE = "user";

	/** The single instance. */
	private static final ServerOptionRegistry INSTANCE = new ServerOptionRegistry();

	/** The registered options by name. */
	private final Map<String, Class<? extends IOption>> optionTypes = new ConcurrentHashMap<>();

	/** The descriptions of the registered options by name. */
	private final Map<String, String> descriptions = new ConcurrentHashMap<>();

	/** Returns the single instance. */
	public static ServerOptionRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers a server option. The flags tell whether the option may have several values (told apart by an id)
	 * and whether it is hidden from users.
	 */
	public void registerOptionDescriptor(String name, String description, Class<? extends IOption> type,
			boolean multiOption, boolean hidden) {
		optionTypes.put(name, type);
		descriptions.put(name, description);
	}

	/** Returns the types of the registered options by name. */
	public Map<String, Class<? extends IOption>> getOptionTypes() {
		return new LinkedHashMap<>(optionTypes);
	}

	/**
	 * Returns the stored value of the server option; if none is stored, the default value (a new instance) of the
	 * registered option type, else of the given type.
	 */
	public <T extends IOption> T getServerOption(String name, Class<T> type, ServerOptionIndex index)
			throws StorageException {
		IOption value = index.getValue(makeKey(SERVER_SCOPE, name, null));
		Class<? extends IOption> optionType = optionTypes.getOrDefault(name, type);
		if (value == null && !Modifier.isAbstract(optionType.getModifiers())) {
			try {
				value = optionType.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new StorageException("Cannot create the default value of the server option '" + name + "'", e);
			}
		}
		return type.cast(value);
	}

	/** Returns the stored value of the user option of the user, or {@code null}. */
	public <T extends IOption> T getUserOption(String name, String username, Class<T> type, ServerOptionIndex index)
			throws StorageException {
		return type.cast(index.getValue(makeKey(USER_SCOPE, name, username)));
	}

	/**
	 * Returns the stored value with the id of a server option that has several values; fails if nothing is stored
	 * under the id.
	 */
	public <T extends IOption> T getServerMultiOption(String name, String id, Class<T> type, ServerOptionIndex index)
			throws StorageException {
		IOption value = index.getValue(makeKey(SERVER_SCOPE, name, id));
		if (value == null) {
			throw new StorageException("No value of the server option '" + name + "' with the id '" + id + "'");
		}
		return type.cast(value);
	}

	/** Returns all stored values of a server option that has several values, by id. */
	public Map<String, IOption> getServerMultiOptionAll(String name, ServerOptionIndex index) throws StorageException {
		String prefix = makeKey(SERVER_SCOPE, name, "");
		Map<String, IOption> result = new LinkedHashMap<>();
		index.getEntriesStartingWith(prefix).forEach((key, value) -> result.put(key.substring(prefix.length()), value));
		return result;
	}

	/** Stores the option value under scope, name and (for options with several values) id. */
	public void putOption(String scope, String name, String id, IOption option, ServerOptionIndex index)
			throws StorageException {
		index.setValue(makeKey(scope, name, id), option);
	}

	private static String makeKey(String scope, String name, String id) {
		String key = scope + ":" + name;
		if (id != null) {
			key += ":" + id;
		}
		return key;
	}
}
