// Stand-in for the host engine's eu.cqse.check.framework.util.CppLanguageFeatureParser (not part of this program): only the members this program calls.
package eu.cqse.check.framework.util;

/** Stand-in for the engine's CppLanguageFeatureParser. */
public class CppLanguageFeatureParser {
}
