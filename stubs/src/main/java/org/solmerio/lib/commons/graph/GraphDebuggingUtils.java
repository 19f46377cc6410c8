// Stand-in for the host engine's org.solmerio.lib.commons.graph.GraphDebuggingUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.graph;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/** Writes graphs in the dot language, for debugging. */
public class GraphDebuggingUtils {

	private GraphDebuggingUtils() {
		// static helpers only
	}

	/**
	 * Returns the dot text of the graph reachable from the root: solid edges to the successors, dashed edges to the
	 * roots of nested graphs (which are walked as well).
	 */
	public static <T> String getDotString(T root, Function<T, ?> idFunction,
			Function<T, ? extends Collection<T>> nestedRoots, Function<T, ? extends Collection<T>> successors) {
		StringBuilder dot = new StringBuilder("digraph G {\n");
		Set<T> visited = new HashSet<>();
		Deque<T> open = new ArrayDeque<>();
		open.push(root);
		while (!open.isEmpty()) {
			T node = open.pop();
			if (!visited.add(node)) {
				continue;
			}
			String id = quote(idFunction.apply(node));
			dot.append("  ").append(id).append(";\n");
			for (T successor : successors.apply(node)) {
				dot.append("  ").append(id).append(" -> ").append(quote(idFunction.apply(successor))).append(";\n");
				open.push(successor);
			}
			for (T nested : nestedRoots.apply(node)) {
				dot.append("  ").append(id).append(" -> ").append(quote(idFunction.apply(nested)))
						.append(" [style=dashed];\n");
				open.push(nested);
			}
		}
		return dot.append("}\n").toString();
	}

	private static String quote(Object id) {
		return '"' + String.valueOf(id).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
