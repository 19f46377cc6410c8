package com.melnevo.index.quality_report;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for the data a slide is rendered from (see {@link ReportSlideBase#getRawRenderData()}). Each slide type
 * has its own subclass, which is passed to the TypeScript side as JSON.
 */
@ExportToTypeScript
public abstract class SlideRenderDataBase implements Serializable {

	/**
	 * The serial version is fixed, because a different value breaks reading serialized render
	 * data.
	 */
	private static final long serialVersionUID = 1L;
}
