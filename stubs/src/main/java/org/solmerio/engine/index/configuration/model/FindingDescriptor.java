// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.FindingDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A kind of finding a tool reports: its name, languages and whether (and how) it is enabled. */
public class FindingDescriptor extends ConfigurationItemBase {

	private static final long serialVersionUID = 1L;

	/** The name shown to users. */
	private final String readableName;

	/** The tool reporting the finding. */
	private final EAnalysisTool tool;

	/** The languages the finding applies to. */
	private final Set<ELanguage> languages;

	/** The enablement. */
	private EFindingEnablement enablement;

	/** Descriptions of the properties of the findings, by property name. */
	private final Map<String, String> propertyDescriptions = new LinkedHashMap<>();

	/** Creates the descriptor; the readable name is the name. */
	public FindingDescriptor(String name, EAnalysisTool tool, Set<ELanguage> languages, EFindingEnablement enablement,
			String description) {
		this(name, name, tool, languages, enablement, description);
	}

	/** Creates the descriptor. */
	public FindingDescriptor(String name, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement enablement, String description) {
		super(name, description);
		this.readableName = readableName;
		this.tool = tool;
		this.languages = languages.isEmpty() ? EnumSet.noneOf(ELanguage.class) : EnumSet.copyOf(languages);
		this.enablement = enablement;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the tool reporting the finding. */
	public EAnalysisTool getTool() {
		return tool;
	}

	/** Returns the languages. */
	public Set<ELanguage> getLanguages() {
		return Collections.unmodifiableSet(languages);
	}

	/** Returns the enablement. */
	public EFindingEnablement getEnablement() {
		return enablement;
	}

	/** Returns whether the finding is enabled. */
	public boolean isActive() {
		return enablement != EFindingEnablement.OFF;
	}

	/** Describes a property of the findings. */
	public void setPropertyDescription(String propertyName, String description) {
		propertyDescriptions.put(propertyName, description);
	}

	/** Returns a copy with the given description. */
	public FindingDescriptor cloneWithUpdatedFindingDescription(String description) {
		FindingDescriptor clone = new FindingDescriptor(getName(), readableName, tool, languages, enablement,
				description);
		clone.propertyDescriptions.putAll(propertyDescriptions);
		return clone;
	}

	/** Sets the enablement from its name. */
	@Override
	public void setValue(String value) {
		enablement = EFindingEnablement.valueOf(value.trim().toUpperCase());
	}
}
