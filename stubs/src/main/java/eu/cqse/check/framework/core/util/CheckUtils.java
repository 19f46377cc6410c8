// Stand-in for the host engine's eu.cqse.check.framework.core.util.CheckUtils (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.util;

/** Stand-in for the engine's CheckUtils. */
public class CheckUtils {
}
