// Stand-in for the host engine's org.solmerio.lib.commons.graph.GraphvizException (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.graph;

/** A failure of running Graphviz. */
public class GraphvizException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GraphvizException(String message) {
		super(message);
	}
}
