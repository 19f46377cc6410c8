// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * An option of the analysis configuration. Its value is kept by its behaviour if it has one, else by the descriptor
 * itself; the value type is that of the given field.
 */
public abstract class ConfigOptionDescriptorBase extends ConfigurationItemBase {

	private static final long serialVersionUID = 1L;

	/** The category the option is listed in, or {@code null}. */
	private final String category;

	/** The visibility. */
	private final EConfigVisibility visibility;

	/** Whether the value spans several lines. */
	private final boolean multilineText;

	/** Whether a change of the value requires a re-analysis. */
	private final boolean changeRequiresReAnalysis;

	/** The field giving the type of the value, or {@code null}. */
	private final transient Field field;

	/** Keeps the value, or {@code null} if the descriptor keeps it. */
	private final transient IConfigOptionDescriptorBehaviour behaviour;

	/** The value if there is no behaviour. */
	private Object value;

	/** The default value, or {@code null}. */
	private Object defaultValue;

	/** Creates an option whose value (of the field's type) the descriptor keeps. */
	protected ConfigOptionDescriptorBase(String name, String description, String category,
			EConfigVisibility visibility, boolean multilineText, boolean changeRequiresReAnalysis, Field field) {
		super(name, description);
		this.category = category;
		this.visibility = visibility;
		this.multilineText = multilineText;
		this.changeRequiresReAnalysis = changeRequiresReAnalysis;
		this.field = field;
		this.behaviour = null;
	}

	/** Creates an option whose value the behaviour keeps. */
	protected ConfigOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description);
		this.category = null;
		this.visibility = EConfigVisibility.DEFAULT;
		this.multilineText = multilineText;
		this.changeRequiresReAnalysis = true;
		this.field = null;
		this.behaviour = behaviour;
	}

	/** The configuration the option belongs to (set when the configuration adds it). */
	private transient AnalysisConfigurationBase configuration;

	/** Returns the configuration the option belongs to, {@code null} if it was not added to one. */
	public AnalysisConfigurationBase getConfiguration() {
		return configuration;
	}

	/** Sets the configuration the option belongs to. */
	/* package */ void setConfiguration(AnalysisConfigurationBase configuration) {
		this.configuration = configuration;
	}

	/** Returns the category, or {@code null}. */
	public String getCategory() {
		return category;
	}

	/** Returns the visibility. */
	public EConfigVisibility getVisibility() {
		return visibility;
	}

	/** Returns whether the value spans several lines. */
	public boolean isMultilineText() {
		return multilineText;
	}

	/** Returns whether a change of the value requires a re-analysis. */
	public boolean isChangeRequiresReAnalysis() {
		return changeRequiresReAnalysis;
	}

	/** Returns the value. */
	public Object retrieveValue() {
		if (behaviour != null) {
			return behaviour.retrieveValue();
		}
		return value;
	}

	/** Returns the text form of the value, or {@code null} if there is none. */
	public String retrieveValueAsString() {
		Object currentValue = retrieveValue();
		if (currentValue == null) {
			return null;
		}
		return String.valueOf(currentValue);
	}

	/** Parses the value and makes it the value and the default value. */
	public void setValueAndDefaultValue(String rawValue) {
		setValue(rawValue);
		defaultValue = retrieveValue();
	}

	/** Stores the (parsed) value. */
	protected void storeValue(Object newValue) {
		if (behaviour != null) {
			behaviour.storeValue(newValue);
		} else {
			value = newValue;
		}
	}

	/** Parses and stores the value; fails with an {@link IllegalArgumentException} for an invalid value. */
	@Override
	public void setValue(String rawValue) {
		try {
			storeValue(parseValue(rawValue));
		} catch (ProjectConfigurationException e) {
			throw new IllegalArgumentException("Invalid value for option " + getName() + ": " + e.getMessage(), e);
		}
	}

	/** Parses the text form of the value into the field's type (String, boolean or a number). */
	protected Object parseValue(String rawValue) throws ProjectConfigurationException {
		Class<?> type = field == null ? String.class : field.getType();
		try {
			if (type == boolean.class || type == Boolean.class) {
				return Boolean.parseBoolean(rawValue.trim());
			}
			if (type == int.class || type == Integer.class) {
				return Integer.parseInt(rawValue.trim());
			}
			if (type == long.class || type == Long.class) {
				return Long.parseLong(rawValue.trim());
			}
			if (type == double.class || type == Double.class) {
				return Double.parseDouble(rawValue.trim());
			}
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException("Not a number: " + rawValue, e);
		}
		if (type != String.class && type != Object.class) {
			// value types (e.g. a selected SAP connection) are created from their text
			try {
				return type.getConstructor(String.class).newInstance(rawValue.trim());
			} catch (ReflectiveOperationException e) {
				throw new ProjectConfigurationException("Cannot create " + type.getSimpleName() + " from " + rawValue, e);
			}
		}
		return rawValue;
	}

	/** Returns the name of the value's type. */
	public String getTypeName() {
		if (behaviour != null) {
			return behaviour.getTypeName();
		}
		if (field == null) {
			return String.class.getSimpleName();
		}
		return field.getType().getSimpleName();
	}
}
