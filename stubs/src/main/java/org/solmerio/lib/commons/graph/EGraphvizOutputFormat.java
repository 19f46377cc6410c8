// Stand-in for the host engine's org.solmerio.lib.commons.graph.EGraphvizOutputFormat (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.graph;

/** The output formats of Graphviz. */
public enum EGraphvizOutputFormat {

	/** PNG image. */
	PNG("png");

	/** The name of the format for Graphviz' -T option. */
	private final String formatName;

	EGraphvizOutputFormat(String formatName) {
		this.formatName = formatName;
	}

	/** Returns the name of the format for Graphviz' -T option. */
	public String getFormatName() {
		return formatName;
	}
}
