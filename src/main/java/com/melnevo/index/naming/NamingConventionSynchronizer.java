package com.melnevo.index.naming;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.analysis.naming.ENamingConventionTokenClass;
import org.solmerio.engine.index.analysis.naming.NamingConventionGroup;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Checks the names declared in the changed files against the naming conventions of their languages: one regular
 * expression per language and token class (e.g. the methods of Java), given as step parameters. A name that does not
 * match is reported in the category "Naming", in the group of its language.
 */
public class NamingConventionSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/** The prefix of the names of the parameters holding the regular expressions. */
	private static final String PARAMETER_PREFIX = "naming-convention-";

	/** The category of the findings. */
	private static final String FINDING_CATEGORY = "Naming";

	/** The partition of the findings. */
	private static final String FINDINGS_PARTITION = "naming-conventions";

	/** The regular expressions by parameter name (see {@link #getParameterName}). */
	@StepParameter(value = PARAMETER_PREFIX, optional = true)
	private final Map<String, String> regexesByParameterName = new HashMap<>();

	/** Returns the name of the parameter holding the regular expression of the token class in the language. */
	public static String getParameterName(ELanguage language, ENamingConventionTokenClass tokenClass) {
		// Locale.ROOT keeps the parameter names independent of the default locale; under a Turkish
		// locale, "I" would otherwise lower-case to a dotless i.
		return PARAMETER_PREFIX + language.name().toLowerCase(Locale.ROOT) + "-"
				+ tokenClass.name().toLowerCase(Locale.ROOT);
	}

	@Override
	public void execute() throws StorageException {
		Map<String, Pattern> patterns = new HashMap<>();
		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (TokenElementInfo element : getContentIndexCache()
				.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
			for (ENamingConventionTokenClass tokenClass : ENamingConventionTokenClass.values()) {
				String regex = regexesByParameterName.get(getParameterName(element.getLanguage(), tokenClass));
				// No parameter for this language and token class: names of that class are not
				// checked.
				if (regex == null) {
					continue;
				}
				// Each distinct regex is compiled once per run and shared by all files and token
				// classes that use it. An invalid regex throws PatternSyntaxException here and
				// stops the step.
				Pattern pattern = patterns.computeIfAbsent(regex, Pattern::compile);
				NamingConventionGroup group = NamingConventionGroup.create(element.getLanguage(), tokenClass);
				for (ShallowEntity entity : group.selectDeclaringEntities(entities)) {
					String name = entity.getName();
					// matches() requires the whole name to match, so the regex needs no anchors.
					// Entities without a name are skipped.
					if (name != null && !pattern.matcher(name).matches()) {
						findings.add(element.getUniformPath(), createFinding(element, entity, group, regex));
					}
				}
			}
		}
		synchronizeFindings(findings, FINDINGS_PARTITION);
	}

	private static IndexFinding createFinding(TokenElementInfo element, ShallowEntity entity,
			NamingConventionGroup group, String regex) {
		String message = "The name '" + entity.getName() + "' does not follow the naming convention for "
				+ group.getUiStringPlural() + " (" + regex + ").";
		return new IndexFinding(element.getLanguage().name(), FINDING_CATEGORY, message,
				new TextRegionLocation(element.getUniformPath(), entity.getStartOffset(), entity.getEndOffset(),
						entity.getStartLine(), entity.getEndLine()));
	}
}
