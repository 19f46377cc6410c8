package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * Deserializes a {@link TreeMapNodeBase} whose concrete class the JSON does not name: test gap nodes (with a test gap
 * "state" or a "region") become {@link MethodBasedTreeMapNode}s, metric nodes of a method (with a "methodName")
 * {@link MethodTreeMapNode}s, all other nodes {@link TreeMapNode}s. The subclasses are read by their own (bean)
 * deserializers, so their children come back through this deserializer again.
 */
public class TreeMapNodeDeserializer extends StdDeserializer<TreeMapNodeBase<?>> {

	private static final long serialVersionUID = 1L;

	/** Creates the deserializer. */
	public TreeMapNodeDeserializer() {
		super(TreeMapNodeBase.class);
	}

	@Override
	public TreeMapNodeBase<?> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		ObjectCodec codec = parser.getCodec();
		JsonNode node = codec.readTree(parser);
		// The test gap check comes first, so a node with both a "state" and a "methodName" becomes
		// a MethodBasedTreeMapNode.
		if (node.has("state") || node.has("region")) {
			return codec.treeToValue(node, MethodBasedTreeMapNode.class);
		}
		// Path, area, metric value, color and children come from the TreeMapNode bean
		// deserializer. The method name and offsets are read from the raw tree, because
		// TreeMapNode has no place for them.
		TreeMapNode metricNode = codec.treeToValue(node, TreeMapNode.class);
		if (!node.has(MethodBasedTreeMapNode.METHOD_NAME_PROPERTY)) {
			return metricNode;
		}
		// A missing "startOffset" or "endOffset" becomes 0, since path() yields a missing node
		// whose asInt() is 0.
		MethodTreeMapNode methodNode = new MethodTreeMapNode(metricNode.getUniformPath(),
				node.get(MethodBasedTreeMapNode.METHOD_NAME_PROPERTY).asText(), node.path("startOffset").asInt(),
				node.path("endOffset").asInt(), metricNode.getArea(), metricNode.getMetricValue(),
				metricNode.getColor());
		for (ITreeMapNode<MetricDirectoryEntry> child : metricNode.getChildren()) {
			methodNode.addChild((TreeMapNodeBase<MetricDirectoryEntry>) child);
		}
		return methodNode;
	}
}
