// Stand-in for the host engine's org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov.LcovExclusionFilter (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov;

/** Stand-in for the engine's LcovExclusionFilter. */
public class LcovExclusionFilter {
}
