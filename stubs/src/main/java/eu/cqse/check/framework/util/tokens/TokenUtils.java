// Stand-in for the host engine's eu.cqse.check.framework.util.tokens.TokenUtils (not part of this program): only the members this program calls.
package eu.cqse.check.framework.util.tokens;

/** Stand-in for the engine's TokenUtils. */
public class TokenUtils {
}
