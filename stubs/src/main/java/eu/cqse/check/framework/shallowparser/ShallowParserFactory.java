// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.ShallowParserFactory (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Creates shallow parsers by language. The stand-in has no shallow parsers: it supports no language, so elements
 * have no shallow entities.
 */
public class ShallowParserFactory {

	/** Returns whether there is a shallow parser for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return false;
	}

	/** Returns the shallow parser for the language. */
	public static IShallowParser createParser(ELanguage language) throws ShallowParserException {
		// Always throws; the engine's factory returns parsers.
		throw new ShallowParserException("No shallow parser for language " + language);
	}
}
