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
}
