// Stand-in for the host engine's org.solmerio.engine.index.base.IndexBasedAnalysisConstants (not part of this program): only the members this program calls.
package org.solmerio.engine.index.base;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Constants of the index-based analysis. */
public class IndexBasedAnalysisConstants {

	/** The languages the index analyzes: all languages this stand-in knows. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections.unmodifiableSet(EnumSet.allOf(ELanguage.class));

	/** The languages whose files hold no code (text, data, models). */
	private static final Set<ELanguage> NON_CODE_LANGUAGES = EnumSet.of(ELanguage.TEXT, ELanguage.XML,
			ELanguage.SIMULINK);

	/** Returns whether one of the languages is a programming language. */
	public static boolean containsCodeLanguage(Set<ELanguage> languages) {
		return languages.stream().anyMatch(language -> language != null && !NON_CODE_LANGUAGES.contains(language));
	}
}
