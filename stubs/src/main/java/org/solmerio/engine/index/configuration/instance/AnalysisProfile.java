// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.AnalysisProfile (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * An analysis profile: the analyzed languages, the used tools, the global option values and the quality indicators
 * with their groups and option values.
 */
public class AnalysisProfile extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The languages. */
	@JsonProperty("languages")
	private Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** The tools. */
	@JsonProperty("tools")
	private Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

	/** The quality indicators. */
	@JsonProperty("qualityIndicators")
	private final List<QualityIndicator> qualityIndicators = new ArrayList<>();

	/** For deserialization. */
	protected AnalysisProfile() {
		// fields are set by the deserializer
	}

	/** Creates the profile. */
	public AnalysisProfile(String name, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		super(name);
		this.languages.addAll(languages);
		this.tools.addAll(tools);
	}

	/** Returns the languages. */
	public Set<ELanguage> getLanguages() {
		return languages;
	}

	/** Returns the tools. */
	public Set<EAnalysisTool> getTools() {
		return tools;
	}

	/** Returns the quality indicators. */
	public List<QualityIndicator> getQualityIndicators() {
		return qualityIndicators;
	}

	/** Adds a quality indicator. */
	public void addQualityIndicator(QualityIndicator qualityIndicator) {
		qualityIndicators.add(qualityIndicator);
	}
}
