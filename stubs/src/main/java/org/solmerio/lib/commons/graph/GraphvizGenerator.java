// Stand-in for the host engine's org.solmerio.lib.commons.graph.GraphvizGenerator (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.graph;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Renders graphs in the dot language with the Graphviz "dot" program. */
public class GraphvizGenerator {

	/** Renders the graph into the file in the format; fails if "dot" fails. */
	public void generateFile(String dotGraph, File file, EGraphvizOutputFormat format)
			throws IOException, GraphvizException {
		Process process = new ProcessBuilder("dot", "-T" + format.getFormatName(), "-o", file.getAbsolutePath())
				.redirectErrorStream(true).start();
		try (OutputStream input = process.getOutputStream()) {
			input.write(dotGraph.getBytes(StandardCharsets.UTF_8));
		}
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (process.waitFor() != 0) {
				throw new GraphvizException("dot failed: " + output);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new GraphvizException("Interrupted while waiting for dot");
		}
	}
}
