// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.ConfigurableObjectBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A part of a configuration with option values by option name. */
public abstract class ConfigurableObjectBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The option values by option name. */
	@JsonProperty("options")
	private final Map<String, String> options = new LinkedHashMap<>();

	/** Returns the names of the options with a value. */
	public List<String> getOptionNames() {
		return new ArrayList<>(options.keySet());
	}

	/** Returns the value of the option, or {@code null}. */
	public String getOptionValue(String optionName) {
		return options.get(optionName);
	}

	/** Sets the value of the option. */
	public void setOptionValue(String optionName, String value) {
		options.put(optionName, value);
	}
}
