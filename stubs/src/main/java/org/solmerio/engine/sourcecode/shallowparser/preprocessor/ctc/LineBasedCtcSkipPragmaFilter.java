// Stand-in for the host engine's org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.LineBasedCtcSkipPragmaFilter (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

/** Stand-in for the engine's LineBasedCtcSkipPragmaFilter. */
public class LineBasedCtcSkipPragmaFilter {
}
