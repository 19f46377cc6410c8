// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.ConnectorConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The configuration of one connector of a project: its type and its options by name. */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ConnectorConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The readable name of the connector type, e.g. "Git". */
	@JsonProperty("type")
	private final String type;

	/** The option values by option name. */
	@JsonProperty("options")
	private final Map<String, String> options = new LinkedHashMap<>();

	/** Creates the configuration with the option values. */
	@JsonCreator
	public ConnectorConfiguration(@JsonProperty("type") String type, @JsonProperty("options") Map<String, String> options) {
		this.type = type;
		this.options.putAll(options);
	}

	/** Returns the names of the options with a value. */
	public Set<String> getOptionNames() {
		return Collections.unmodifiableSet(options.keySet());
	}

	/** Returns the readable name of the connector type. */
	public String getType() {
		return type;
	}

	/** Returns the value of the option, or null if it is not set. */
	public String getOptionValue(String optionName) {
		return options.get(optionName);
	}

	/** Sets the value of the option. */
	public void setOptionValue(String optionName, String value) {
		options.put(optionName, value);
	}

	/** Removes the options. */
	public void removeOptions(Collection<String> optionNames) {
		options.keySet().removeAll(optionNames);
	}

	/** Returns the identifier of the connector: the value of its "Repository identifier" option. */
	public String getIdentifier() {
		return getOptionValue("Repository identifier");
	}
}
