package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Options for if and how to outline the leaf rects in a Treemap */
@ExportToTypeScript
public class TreeMapOutlineOptions implements Serializable {

	/** Version Id */
	private static final long serialVersionUID = 1L;

	/** If 0 none, if < 0 up to node.level - depth, otherwise up to depth. */
	@JsonProperty("outlineDepth")
	private int outlineDepth;

	/** The color of the outlines (Only SVG Names or hex codes with numbers or exactly 6 letters (ABCDEF allowed)) */
	@JsonProperty("outlineColor")
	private String outlineColor;

	/** Specific outline or label instructions */
	@JsonProperty("annotations")
	private @Nullable List<TreeMapAnnotation> annotations;

	/** A Specific outline or label instruction */
	@ExportToTypeScript
	private static class TreeMapAnnotation implements Serializable {

		/** Version Id */
		private static final long serialVersionUID = 1L;

		/** describes the data path, usually the file path of the element */
		@JsonProperty("path")
		private String path;

		/** The label that should be drawn. If missing, only the outline is drawn */
		@JsonProperty("label")
		private @Nullable String label;

		/** The color of the label (Only SVG Names or hex codes with numbers or exactly 6 letters (ABCDEF allowed)) */
		@JsonProperty("fontColor")
		private String fontColor;

		/**
		 * If non-null, defines a separate outline color. Otherwise the color is used. (Only SVG Names or hex codes with numbers or exactly 6 letters (ABCDEF allowed))
		 */
		@JsonProperty("outlineColor")
		private String outlineColor;

	}

}
