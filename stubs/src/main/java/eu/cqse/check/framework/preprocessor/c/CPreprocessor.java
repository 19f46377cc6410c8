// Stand-in for the host engine's eu.cqse.check.framework.preprocessor.c.CPreprocessor (not part of this program): only the members this program calls.
package eu.cqse.check.framework.preprocessor.c;

/** Stand-in for the engine's CPreprocessor. */
public class CPreprocessor {
}
