// Stand-in for the host engine's eu.cqse.check.framework.util.LanguageFeatureParser (not part of this program): only the members this program calls.
package eu.cqse.check.framework.util;

/** Stand-in for the engine's LanguageFeatureParser. */
public class LanguageFeatureParser {
}
