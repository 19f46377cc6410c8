// Stand-in for the host engine's org.solmerio.engine.controlflowgraph.ControlFlowGraph (not part of this program): only the members this program calls.
package org.solmerio.engine.controlflowgraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The control flow graph of a method (or lambda): its root node carries the method header (name and parameters), its
 * exit node is reached when the method ends.
 */
public class ControlFlowGraph {

	/** The name of the method. */
	private final String methodName;

	/** The entry node. */
	private final ControlFlowNode root;

	/** The exit node. */
	private final ControlFlowNode exit;

	/** Constructor. */
	public ControlFlowGraph(String methodName, ControlFlowNode root, ControlFlowNode exit) {
		this.methodName = methodName;
		this.root = root;
		this.exit = exit;
	}

	/** Returns the name of the method. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the entry node, which carries the method header. */
	public ControlFlowNode getRoot() {
		return root;
	}

	/** Returns the exit node. */
	public ControlFlowNode getExit() {
		return exit;
	}

	/** Returns the nodes reachable from the root, each once, in depth-first pre-order. */
	public List<ControlFlowNode> listDepthFirst() {
		Set<ControlFlowNode> visited = new LinkedHashSet<>();
		Deque<ControlFlowNode> stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			ControlFlowNode node = stack.pop();
			if (!visited.add(node)) {
				continue;
			}
			List<ControlFlowNode> successors = node.getSuccessors();
			for (int i = successors.size() - 1; i >= 0; i--) {
				stack.push(successors.get(i));
			}
		}
		return new ArrayList<>(visited);
	}
}
