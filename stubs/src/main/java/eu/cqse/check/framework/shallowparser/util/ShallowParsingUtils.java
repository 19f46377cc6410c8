// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.util.ShallowParsingUtils (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser.util;

/** Stand-in for the engine's ShallowParsingUtils. */
public class ShallowParsingUtils {
}
