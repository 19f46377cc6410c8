// Stand-in for the host engine's org.solmerio.engine.controlflowgraph.ControlFlowNode (not part of this program): only the members this program calls.
package org.solmerio.engine.controlflowgraph;

import eu.cqse.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A node (statement) of a {@link ControlFlowGraph}: its tokens, the variables it reads and writes, its condition (for
 * branching statements), the graphs of the lambdas it contains and its successors. Synthetic nodes (e.g. the exit)
 * stand for no statement.
 */
public class ControlFlowNode {

	/** Returns the root nodes of the graphs of the lambdas in a node. */
	public static final Function<ControlFlowNode, List<ControlFlowNode>> LAMBDA_WALKER = node -> node.getLambdas()
			.stream().map(ControlFlowGraph::getRoot).collect(Collectors.toList());

	/** The identifier, unique in the graph. */
	private final String id;

	/** The tokens of the statement. */
	private final List<IToken> tokens;

	/** Whether the node stands for no statement. */
	private final boolean synthetic;

	/** The condition of a branching statement, or {@code null}. */
	private final Condition condition;

	/** The variables read and written. */
	private final ReadWriteInfo readWriteInfo;

	/** The graphs of the lambdas in the statement. */
	private final List<ControlFlowGraph> lambdas;

	/** The successors. */
	private final List<ControlFlowNode> successors = new ArrayList<>();

	/** Constructor. */
	public ControlFlowNode(String id, List<IToken> tokens, boolean synthetic, Condition condition,
			ReadWriteInfo readWriteInfo, List<ControlFlowGraph> lambdas) {
		this.id = id;
		this.tokens = Collections.unmodifiableList(new ArrayList<>(tokens));
		this.synthetic = synthetic;
		this.condition = condition;
		this.readWriteInfo = readWriteInfo;
		this.lambdas = Collections.unmodifiableList(new ArrayList<>(lambdas));
	}

	/** Returns the identifier, unique in the graph. */
	public String getId() {
		return id;
	}

	/** Returns the tokens of the statement. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns whether the node stands for no statement. */
	public boolean isSynthetic() {
		return synthetic;
	}

	/** Returns the condition of a branching statement, or {@code null}. */
	public Condition getCondition() {
		return condition;
	}

	/** Returns the variables read and written. */
	public ReadWriteInfo getReadWriteInfo() {
		return readWriteInfo;
	}

	/** Returns the graphs of the lambdas in the statement. */
	public List<ControlFlowGraph> getLambdas() {
		return lambdas;
	}

	/** Returns the successors. */
	public List<ControlFlowNode> getSuccessors() {
		return Collections.unmodifiableList(successors);
	}

	/** Adds a successor. */
	public void addSuccessor(ControlFlowNode successor) {
		successors.add(successor);
	}

	@Override
	public String toString() {
		return id;
	}
}
