package com.melnevo.index.quality_report.slides;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Holds the available icons for comments on report slides.<br>
 * Currently, only one icon can be selected per comment.<br>
 * One of those icons will then be rendered left of a single comment.
 */
@ExportToTypeScript
public enum ECommentIcon {
	/** Green tick symbol */
	GREEN_CHECK,

	/** Yellow rectangle symbol */
	YELLOW_BAR,

	/** Red cross symbol */
	RED_X,

	/** Green arrow pointing to the top right corner */
	GREEN_ARROW,

	/** Grey arrow pointing to the right */
	GREY_ARROW,

	/** Red arrow pointing to the top right corner */
	RED_ARROW,

	/** Grey question mark symbol */
	QUESTION,

	/** Grey i symbol */
	INFO,

	/** No icon is rendered */
	NONE
}
