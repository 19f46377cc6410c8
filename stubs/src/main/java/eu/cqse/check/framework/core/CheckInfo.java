// Stand-in for the host engine's eu.cqse.check.framework.core.CheckInfo (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

import eu.cqse.check.framework.core.option.CheckOptionWrapper;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;
import eu.cqse.check.framework.core.util.CheckUtils;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.SetMap;

/** What is known about a custom check: its name, languages, category and the data it needs (from {@link Check}). */
public class CheckInfo {

	/** The category (quality indicator) of the findings of custom checks. */
	public static final String FINDING_CATEGORY = "Code Anomalies";

	/** The class of the check. */
	private final Class<?> checkClass;

	/** The annotation of the check. */
	private final Check annotation;

	/** Creates the info of the check class, which has a {@link Check} annotation. */
	public CheckInfo(Class<?> checkClass) {
		this.checkClass = checkClass;
		this.annotation = checkClass.getAnnotation(Check.class);
	}

	/** Returns the id of the check (its name). */
	public String getId() {
		return annotation.name();
	}

	/** Returns the readable name. */
	public String getReadableName() {
		return annotation.name();
	}

	/** Returns the description. */
	public String getDescription() {
		return annotation.name();
	}

	/** Returns the analysis group of the check. */
	public String getCategoryName() {
		return annotation.groupName();
	}

	/** Returns the category (quality indicator) of the findings of the check. */
	public String getGroupName() {
		return FINDING_CATEGORY;
	}

	/** Returns the identifier of the check. */
	public String getIdentifier() {
		return CheckUtils.buildIdentifier(getCategoryName(), getGroupName(), getId());
	}

	/** Returns the name of the class of the check. */
	public String getCheckClassName() {
		return checkClass.getName();
	}

	/** Returns the class of the check. */
	public Class<?> getCheckClass() {
		return checkClass;
	}

	/** Returns whether findings of the check are enabled by default. */
	public EFindingEnablement getDefaultEnablement() {
		return annotation.defaultEnablement();
	}

	/** Returns the languages the check applies to. */
	public Set<ELanguage> getSupportedLanguages() {
		Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
		languages.addAll(Arrays.asList(annotation.languages()));
		return languages;
	}

	/** Returns the data the check needs from the framework. */
	public Set<ECheckParameter> getParameters() {
		Set<ECheckParameter> parameters = EnumSet.noneOf(ECheckParameter.class);
		parameters.addAll(Arrays.asList(annotation.parameters()));
		return parameters;
	}

	/** Returns the global extraction phases the check needs (none for checks declared with {@link Check}). */
	public List<Class<? extends IGlobalExtractionPhase<?, ?>>> getRequiredPhases() {
		return Collections.emptyList();
	}

	/** Returns the options of the check, by name (none for checks declared with {@link Check}). */
	public Map<String, CheckOptionWrapper<?>> getOptions() {
		return Collections.emptyMap();
	}

	/** Returns the rules of coding guidelines the check implements for the language, by guideline (none known). */
	public SetMap<String, String> getGuidelineMappingForLanguage(ELanguage language) {
		return new SetMap<>();
	}
}
