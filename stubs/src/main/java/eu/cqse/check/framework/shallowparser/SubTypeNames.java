// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.SubTypeNames (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser;

import java.util.Set;

/** Names of statement subtypes the shallow parsers give. */
public class SubTypeNames {

	/** Subtypes of statements with an if condition. */
	public static final Set<String> IF_CONDITION_SUB_TYPE_NAMES = Set.of("if", "else if", "elsif");

	/** Subtypes of if statements whose false branch is a following else (or nothing). */
	public static final Set<String> IF_CONDITION_CONDITIONAL_SUB_TYPE_NAMES = Set.of("if", "else if");

	/** Subtypes of loops with a condition. */
	public static final Set<String> LOOP_SUB_TYPE_NAMES = Set.of("while", "for", "foreach", "do while", "loop");
}
