// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.TokenStreamUtils (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser;

/** Stand-in for the engine's TokenStreamUtils. */
public class TokenStreamUtils {
}
