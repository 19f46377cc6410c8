package com.melnevo.index.testgap.treemap;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * Custom serialization of the tree map, e.g. enum values are written by their name only.
 * <p>
 * These methods can be used to generate custom serialized JSON Strings.
 */
public class MethodBasedTreeMapSerializationUtils {

	/** Append the key to the builder according to JSON specification. */
	public static StringBuilder appendKey(StringBuilder stringBuilder, String key) {
		// The key is written without escaping, so it must not contain quotes or backslashes.
		return stringBuilder.append("\"").append(key).append("\":");
	}

	/**
	 * Append the tree map node as JSON to the builder with the given key.
	 */
	public static StringBuilder append(StringBuilder stringBuilder, String key,
									   MethodBasedTreeMapNode rootNode) {
		appendKey(stringBuilder, key);

		// Every append writes a trailing comma, and the enclosing object's closer removes the
		// final one before closing.
		return appendTreeMapNode(rootNode, stringBuilder).append(",");
	}


	/**
	 * Appends the key-value pair to the json string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, String value) {
		return appendKey(jsonStringBuilder, key).append(JsonUtils.serializeToJSON(value)).append(",");
	}

	/**
	 * Appends the key-value pair to the json string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, CommitDescriptor commit) {
		return appendKey(jsonStringBuilder, key).append(commit.toJson()).append(",");
	}

	/**
	 * Appends the key-value pair to the json string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, double value) {
		// Java writes NaN and Infinity as bare words, which are not valid JSON numbers, so callers
		// must pass finite values.
		return appendKey(jsonStringBuilder, key).append(value).append(',');
	}

	/**
	 * Appends the key-value pair to the json string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, long value) {
		return appendKey(jsonStringBuilder, key).append(value).append(',');
	}

	/**
	 * Appends the key-value pair to the json string builder.
	 */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, Collection<String> value) {
		return appendKey(jsonStringBuilder, key).append(JsonUtils.serializeToJSON(value)).append(',');
	}


	private static StringBuilder appendTreeMapNode(MethodBasedTreeMapNode node, StringBuilder stringBuilder) {
		stringBuilder.append("{");
		append(stringBuilder, "uniformPath", node.getUniformPath());
		append(stringBuilder, "methodName", node.getMethodName());
		// State is written by enum name only, not by Jackson's enum serialization.
		append(stringBuilder, "state", node.getState().name());

		if (node.getLastChangedInIssueId() != null) {
			appendIssueId(stringBuilder, "lastChangedInIssueId", node.getLastChangedInIssueId());
		}
		if (node.getLastChangedTimestamp() != null) {
			append(stringBuilder, "lastChangedTimestamp", node.getLastChangedTimestamp().longValue());
		}

		long count = node.getCount();
		// The count is left out entirely when it is the NO_COUNT_AVAILABLE sentinel (-1), so
		// consumers see a missing key rather than -1.
		if (count != MethodBasedTreeMapNode.NO_COUNT_AVAILABLE) {
			append(stringBuilder, "count", count);
		}

		// Start and end come from the region, not from the start and end fields, which the
		// serializer ignores.
		append(stringBuilder, "start", node.getRegion().getStart());
		append(stringBuilder, "end", node.getRegion().getEnd());

		append(stringBuilder, "x", node.getX());
		append(stringBuilder, "y", node.getY());
		append(stringBuilder, "width", node.getWidth());
		append(stringBuilder, "height", node.getHeight());

		// Leaf nodes get no "children" key at all rather than an empty array.
		if (!CollectionUtils.isNullOrEmpty(node.getChildren())) {
			serializeChildren(node, stringBuilder);
		}

		// Remove last comma
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		return stringBuilder.append("}");
	}

	private static void appendIssueId(StringBuilder jsonStringBuilder, String key, MelnevoIssue.MelnevoIssueId issueId) {
		appendKey(jsonStringBuilder, key);
		jsonStringBuilder.append("{");
		append(jsonStringBuilder, "internalId", issueId.getInternalId());
		append(jsonStringBuilder, "externalId", issueId.getExternalId());
		append(jsonStringBuilder, "connectorId", issueId.getConnectorId());
		// Remove last comma
		jsonStringBuilder.deleteCharAt(jsonStringBuilder.length() - 1);
		// The trailing comma here lets appendIssueId sit in the same comma chain as the other
		// append helpers.
		jsonStringBuilder.append("},");
	}

	private static void serializeChildren(MethodBasedTreeMapNode rootNode,
										  StringBuilder result) {
		List<ITreeMapNode<Void>> children = rootNode.getChildren();

		appendKey(result, "children").append("[");

		for (int i = 0; i < children.size(); i++) {
			// The cast assumes every child in the tree is a MethodBasedTreeMapNode; any other node
			// type throws ClassCastException.
			MethodBasedTreeMapNode child = (MethodBasedTreeMapNode) children.get(i);
			appendTreeMapNode(child, result).append(",");
		}

		// Remove last comma
		result.deleteCharAt(result.length() - 1);

		// Removing one character before this line deletes the comma after the last child; with no
		// children it would delete the "[", and the caller prevents that by checking for an empty
		// list first.
		result.append("]").append(",");
	}

}
