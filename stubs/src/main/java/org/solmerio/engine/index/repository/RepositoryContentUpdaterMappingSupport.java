// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryContentUpdaterMappingSupport (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

/** Maps the files of a repository to the languages they are analyzed in. */
public class RepositoryContentUpdaterMappingSupport {

	private RepositoryContentUpdaterMappingSupport() {
		// static helpers only
	}

	/**
	 * Returns the language of the file by its name, if that language is configured, else {@link ELanguage#TEXT}. The
	 * stand-in decides by the file name alone; the content is not looked at.
	 */
	public static ELanguage getLanguageFromUniformPath(Set<ELanguage> configuredLanguages, String elementName,
			String content) {
		ELanguage language = ELanguage.fromPath(elementName);
		if (configuredLanguages.contains(language)) {
			return language;
		}
		return ELanguage.TEXT;
	}
}
