/*
 * Models one method as a tree map node, keeping its name and start and end offsets and handing
 * element name, weight, metric id and color to the TreeMapNode constructor; the three fields go to
 * JSON under their annotated names.
 */
package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.awt.Color;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Represents a single method in the coverage visualization. */
@ExportToTypeScript
@JsonDeserialize
public class MethodTreeMapNode extends TreeMapNode {

	private static final long serialVersionUID = 1L;

	@JsonProperty("methodName")
	private final String methodName;

	@JsonProperty("startOffset")
	private final Integer startOffset;

	@JsonProperty("endOffset")
	private final Integer endOffset;

	public MethodTreeMapNode(String elementName, String methodName, int startOffset, int endOffset, double weight,
							 String metricId, Color metricColor) {
		super(elementName, weight, metricId, metricColor);
		this.methodName = methodName;
		// The int offsets are autoboxed into the Integer fields, so nodes built through this
		// constructor never hold null offsets.
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}
}
