// Stand-in for the host engine's org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport (not part of this program): only the members this program calls.
package org.solmerio.engine.core.pattern;

/** Stand-in for the engine's IncludeExcludeRegexSupport. */
public class IncludeExcludeRegexSupport {
}
