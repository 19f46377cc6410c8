// Stand-in for the host engine's eu.cqse.check.framework.core.option.CheckOptionWrapper (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.option;

/** An option of a custom check: its name, description, type and default value. */
public class CheckOptionWrapper<T> {

	/** The name. */
	private final String name;

	/** The description. */
	private final String description;

	/** The type of the value. */
	private final Class<T> type;

	/** The default value. */
	private final T defaultValue;

	/** Creates the option. */
	public CheckOptionWrapper(String name, String description, Class<T> type, T defaultValue) {
		this.name = name;
		this.description = description;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the type of the value. */
	public Class<T> getType() {
		return type;
	}

	/** Returns the default value. */
	public T getDefaultValue() {
		return defaultValue;
	}
}
