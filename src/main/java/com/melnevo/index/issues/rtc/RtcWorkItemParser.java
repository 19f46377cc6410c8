/*
 * Turns RTC work item XML responses into WorkItem objects. Both public entry points convert the
 * XML to a JsonNode tree, select the nodes that hold items, drop entries that are not objects, and
 * bind each remaining node to WorkItem through the shared static reader. After binding, each
 * requested custom field is read from the raw node and attached to the item. A missing or
 * non-scalar field value becomes an empty string and a logged warning, not an exception.
 */
package com.melnevo.index.issues.rtc;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for parsing an XML string with {@link WorkItem}s.
 */
public class RtcWorkItemParser {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String WORK_ITEM_KEY = "workItem";
	private static final String HREF_KEY = "href";
	private static final String ITEM_HISTORY_KEY = "itemHistory";
	/**
	 * ACCEPT_EMPTY_STRING_AS_NULL_OBJECT binds an empty string given for an object-typed field to
	 * null instead of failing the whole item.
	 */
	private static final ObjectReader JSON_READER = JsonUtils.getObjectMapper().readerFor(WorkItem.class)
			.with(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
			// if a work items history has only one entry, RTC delivers the history as single object
			// the ACCEPT_SINGLE_VALUE_AS_ARRAY allows parsing this object as array with one element
			.with(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

	/**
	 * Parses a list of {@link WorkItem}s from an XML string.
	 */
	public static WorkItem.PaginatedList parseWorkItemList(String xml, PairList<String, Boolean> customFields)
			throws IOException, JsonSerializationException {
		JsonNode workItemListResult = XmlSerializationUtils.parseXmlToJsonNode(xml);
		// In a list response, the items sit directly under the root's "workItem" key.
		List<WorkItem> workItems = parseWorkItemsFromWrapperNode(workItemListResult, customFields, WORK_ITEM_KEY);

		JsonNode hrefNode = workItemListResult.get(HREF_KEY);
		// The href stays empty when it is absent or not textual, for example when it arrives as an
		// object node.
		String href = "";
		if (hrefNode != null && hrefNode.isTextual()) {
			href = hrefNode.asText();
		}

		return new WorkItem.PaginatedList(href, workItems);
	}

	/**
	 * Parses a list of {@link WorkItem}s from an XML string.
	 */
	public static List<WorkItem> parseWorkItemHistory(String xml, PairList<String, Boolean> customFields)
			throws IOException, JsonSerializationException {
		// Empty input returns an empty list without invoking the XML parser.
		if (StringUtils.isEmpty(xml)) {
			return Collections.emptyList();
		}
		JsonNode workItemHistoryResult = XmlSerializationUtils.parseXmlToJsonNode(xml);
		// History responses nest one level deeper, as root, then "workItem", then "itemHistory".
		// If there is no "workItem", the result is empty.
		JsonNode workItemNode = workItemHistoryResult.get(WORK_ITEM_KEY);
		if (workItemNode == null) {
			return Collections.emptyList();
		}

		return parseWorkItemsFromWrapperNode(workItemNode, customFields, ITEM_HISTORY_KEY);
	}

	/**
	 * Parses multiple work item JSON strings from the contents of the output node.
	 */
	private static List<WorkItem> parseWorkItemsFromWrapperNode(JsonNode workItemWrapperNode,
																PairList<String, Boolean> customFields,
																String workItemNodesName)
			throws JsonSerializationException {
		// Nodes are parsed in order, and a JsonSerializationException from parseWorkItem is
		// declared and passed on by this method.
		List<JsonNode> workItemJsonNodes = extractSingleWorkItemNodes(workItemWrapperNode, workItemNodesName);
		return CollectionUtils
				.mapWithException(workItemJsonNodes, workItemNode -> parseWorkItem(workItemNode, customFields));
	}

	private static List<JsonNode> extractSingleWorkItemNodes(JsonNode workItemWrapperNode, String workItemNodesName) {
		JsonNode workItemsNode = workItemWrapperNode.get(workItemNodesName);
		if (workItemsNode == null) {
			return Collections.emptyList();
		}
		// The items may arrive as an array or as one object. For an array of three entries where
		// one is textual, two nodes are returned.
		if (workItemsNode.isArray()) {
			List<JsonNode> jsonNodes = new ArrayList<>();
			for (int i = 0; i < workItemsNode.size(); i++) {
				JsonNode workItemNode = workItemsNode.get(i);
				if (checkWorkItemNodeIsObject(workItemNode)) {
					jsonNodes.add(workItemNode);
				}
			}
			return jsonNodes;
		}
		if (checkWorkItemNodeIsObject(workItemsNode)) {
			return List.of(workItemsNode);
		}
		return Collections.emptyList();
	}

	private static boolean checkWorkItemNodeIsObject(JsonNode workItemNode) {
		if (!workItemNode.isObject()) {
			LOGGER.warn("Expected json object but found " + workItemNode + ". Ignoring this work item.");
			return false;
		}
		return true;
	}

	private static WorkItem parseWorkItem(JsonNode workItemNode, PairList<String, Boolean> customFields)
			throws JsonSerializationException {
		WorkItem workItem;
		try {
			// Binding failures are rethrown as JsonSerializationException, so callers only handle
			// that type for bad item content.
			workItem = JSON_READER.readValue(workItemNode);
		} catch (IOException e) {
			throw new JsonSerializationException("Input was invalid JSON.", e);
		}

		// Every nested object that has a "displayName" field is collected once per item, and that
		// list is reused for all user-defined fields.
		List<JsonNode> allExtensionsNodes = workItemNode.findParents("displayName");
		for (Pair<String, Boolean> customField : customFields) {
			String value;
			// A true flag selects a lookup by displayName among nested objects. A false flag reads
			// a top-level key of the item node.
			if (customField.getSecond()) {
				value = getUserDefinedCustomFieldValue(allExtensionsNodes, workItem.id, customField.getFirst());
			} else {
				value = getStandardCustomFieldValue(workItemNode, workItem.id, customField.getFirst());
			}
			// The value is added even when it is empty, so each requested field appears once per
			// item under its capitalized name.
			workItem.addCustomField(StringUtils.capitalize(customField.getFirst()), value);
		}

		return workItem;
	}

	private static String getUserDefinedCustomFieldValue(List<JsonNode> allExtensionsNodes, long workItemId,
														 String customFieldName) {
		JsonNode extension = findExtensionNodeForDisplayName(allExtensionsNodes, customFieldName);
		if (extension == null) {
			LOGGER.warn("Work item '" + workItemId + "' has no custom field '" + customFieldName
					+ "'. Skipping this custom field.");
			return "";
		}

		JsonNode displayValue = extension.get("displayValue");
		// Only a scalar displayValue is used. An object or array value is treated as missing.
		if (displayValue != null && displayValue.isValueNode()) {
			return displayValue.asText();
		}

		LOGGER.warn("Custom field '" + customFieldName + "' has no value in work item '" + workItemId
				+ "'. Skipping this custom field.");
		return "";
	}

	private static JsonNode findExtensionNodeForDisplayName(List<JsonNode> allExtensionsNodes,
															String customFieldName) {
		if (allExtensionsNodes == null) {
			return null;
		}
		// The first match in findParents order wins. Because every node came from
		// findParents("displayName"), the get below never returns null.
		for (JsonNode extension : allExtensionsNodes) {
			JsonNode displayName = extension.get("displayName");
			if (!displayName.isValueNode() || !displayName.asText().equals(customFieldName)) {
				continue;
			}
			return extension;
		}
		return null;
	}

	private static String getStandardCustomFieldValue(JsonNode workItemNode, long workItemId, String customFieldName) {
		// Standard fields are looked up only among the item node's direct children.
		JsonNode customFieldNode = workItemNode.get(customFieldName);
		if (customFieldNode == null) {
			LOGGER.warn("Work item '" + workItemId + "' has no custom field '" + customFieldName
					+ "'. Skipping this custom field.");
			return "";
		}
		// A scalar node is returned as text, so a numeric 3 becomes "3".
		if (customFieldNode.isValueNode()) {
			return customFieldNode.asText();
		}

		// for some cases, the field value node contains a subnode named "name" which holds the real value
		JsonNode valueNode = customFieldNode.get("name");
		// A "name" child that is missing or is itself an object or array yields an empty value.
		if (valueNode == null || !valueNode.isValueNode()) {
			LOGGER.warn("Custom field '" + customFieldName + "' has no 'name' value field in work item '" + workItemId
					+ "'. Skipping this custom field.");
			return "";
		}
		return valueNode.asText();
	}
}
