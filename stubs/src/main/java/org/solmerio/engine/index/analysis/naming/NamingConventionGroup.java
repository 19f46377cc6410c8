// Stand-in for the host engine's org.solmerio.engine.index.analysis.naming.NamingConventionGroup (not part of this program): only the members this program calls.
package org.solmerio.engine.index.analysis.naming;

import eu.cqse.check.framework.scanner.ELanguage;

/** The identifiers of one token class (e.g. types) in one language that a naming convention rule applies to. */
public class NamingConventionGroup {

	/** The language. */
	public final ELanguage language;

	/** The token class. */
	public final ENamingConventionTokenClass tokenClass;

	private NamingConventionGroup(ELanguage language, ENamingConventionTokenClass tokenClass) {
		this.language = language;
		this.tokenClass = tokenClass;
	}

	/** Returns the group of the token class in the language. */
	public static NamingConventionGroup create(ELanguage language, ENamingConventionTokenClass tokenClass) {
		return new NamingConventionGroup(language, tokenClass);
	}

	/** Returns the name of the identifiers of the group in plural, as shown to users (e.g. "method parameters"). */
	public String getUiStringPlural() {
		if (tokenClass == ENamingConventionTokenClass.MODULES) {
			switch (language) {
			case JAVA:
			case GOSU:
				return "packages";
			case CS:
			case CPP:
				return "namespaces";
			default:
				return "modules";
			}
		}
		return tokenClass.name().toLowerCase().replace('_', ' ');
	}
}
