// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the connector descriptors (repositories, issue trackers, requirements management tools): a connector
 * of a project, configured by its exposed options, which sets up the project's indexes and triggers.
 */
public abstract class ConnectorDescriptorBase {

	/** The kind of connector. */
	private final IConnectorEnum<?> connectorEnum;

	/** The type of connector. */
	private final EConnectorType connectorType;

	/** The options by field name. */
	private final Map<String, ConfigOptionDescriptorBase> options = new LinkedHashMap<>();

	/** The names of the options hidden from users. */
	private final List<String> hiddenOptions = new ArrayList<>();

	/** The context of the last initialization, or {@code null}. */
	private ConfigurationInitializationContext initializationContext;

	/** Creates the descriptor. */
	protected ConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType) {
		this.connectorEnum = connectorEnum;
		this.connectorType = connectorType;
	}

	/** Returns the kind of connector. */
	public IConnectorEnum<?> getConnectorEnum() {
		return connectorEnum;
	}

	/** Returns the name of the connector shown to users (by default the readable name of its kind). */
	public String getName() {
		return connectorEnum.getReadableName();
	}

	/** Returns the type of connector. */
	public EConnectorType getConnectorType() {
		return connectorType;
	}

	/** Initializes the connector for a project; subclasses resolve their accounts here. */
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		this.initializationContext = context;
	}

	/** Returns the project the connector was initialized for, or {@code null}. */
	protected InternalProjectId getProjectId() {
		if (initializationContext == null) {
			return null;
		}
		return initializationContext.getProjectId();
	}

	/** Returns the identifier of the connector within the project. */
	public abstract String getConnectorIdentifier();

	/** Returns the name of the option that holds the identifier. */
	public abstract String getConnectorIdentifierOptionName();

	/** Sets up the project's indexes and triggers. */
	public abstract void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException;

	/** Checks the configuration; by default everything is valid. */
	public void validate() throws ConnectorValidationException {
		// nothing to check by default
	}

	/** Stores data of the connector in the project when the project is created; by default none. */
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// nothing to store by default
	}

	/** Deletes data of the connector from the project when it is removed; by default none. */
	public void deleteConfigurationData(SchemaAwareStorageSystem projectStorageSystem, String url)
			throws StorageException {
		// nothing to delete by default
	}

	/** Returns the text naming the connector in error messages. */
	protected String getErrorLocation() {
		return connectorEnum.getReadableName() + " connector " + getConnectorIdentifier();
	}

	/** Creates the options of the fields annotated with {@link ConfigExposed}. */
	protected void autoExpose() {
		options.putAll(FieldOptionDescriptor.exposeFields(this));
	}

	/** Hides the option of the name from users. */
	protected void hideOption(String optionName) {
		hiddenOptions.add(optionName);
	}

	/** Returns the options shown to users. */
	public List<ConfigOptionDescriptorBase> getOptions() {
		List<ConfigOptionDescriptorBase> result = new ArrayList<>();
		for (ConfigOptionDescriptorBase option : options.values()) {
			if (!hiddenOptions.contains(option.getName())) {
				result.add(option);
			}
		}
		return result;
	}

	/** Returns the option of the name, or {@code null}. */
	public ConfigOptionDescriptorBase getOptionByName(String optionName) {
		for (ConfigOptionDescriptorBase option : options.values()) {
			if (option.getName().equals(optionName)) {
				return option;
			}
		}
		return null;
	}

	/** Fails if the value is empty. */
	protected void checkNotEmpty(String value, String optionName) throws ProjectConfigurationException {
		if (value == null || value.trim().isEmpty()) {
			throw new ProjectConfigurationException(optionName + " must not be empty in " + getErrorLocation());
		}
	}

	/** Fails if the list is empty. */
	protected void checkNotEmpty(List<String> values, String optionName) throws ProjectConfigurationException {
		if (values == null || values.isEmpty()) {
			throw new ProjectConfigurationException(optionName + " must not be empty in " + getErrorLocation());
		}
	}

	/** Fails if the value is negative. */
	protected void checkNonNegative(int value, String optionName) throws ProjectConfigurationException {
		if (value < 0) {
			throw new ProjectConfigurationException(optionName + " must not be negative in " + getErrorLocation());
		}
	}
}
