// Stand-in for the host engine's eu.cqse.check.framework.core.util.CheckUtils (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.util;

/** Helpers for custom checks. */
public class CheckUtils {

	/** Returns the identifier of a check from its category, group and name. */
	public static String buildIdentifier(String categoryName, String groupName, String checkName) {
		return categoryName + "/" + groupName + "/" + checkName;
	}
}
