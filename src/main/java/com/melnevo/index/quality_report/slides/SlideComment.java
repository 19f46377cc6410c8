/*
 * A single slide comment made of a text and an optional icon, held in public final fields and
 * compared by value.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class SlideComment implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PROPERTY_TEXT = "text";
	private static final String PROPERTY_ICON = "icon";

	@JsonProperty(value = PROPERTY_TEXT)
	public final String text;
	@JsonProperty(value = PROPERTY_ICON)
	public final @Nullable ECommentIcon icon;

	@JsonCreator
	public SlideComment(@JsonProperty(value = PROPERTY_TEXT) String commentText,
			@JsonProperty(value = PROPERTY_ICON) ECommentIcon commentIcon) {
		this.text = commentText;
		this.icon = commentIcon;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing with getClass() rather than instanceof means an instance of a subclass is
		// never equal to a plain SlideComment.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SlideComment that = (SlideComment) o;
		// The icon is compared by reference, so two comments match only when they hold the
		// identical icon object or both hold null.
		return Objects.equals(this.text, that.text) && this.icon == that.icon;
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, icon);
	}
}
