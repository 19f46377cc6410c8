/*
 * Holds a slide's callout data as one JSON string, read and written by Jackson under the jsonData
 * property and kept exactly as given, without being parsed here.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Callouts that can be shown on top of a slide.
 */
@ExportToTypeScript
public class SlideCallouts implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String JSON_DATA_PROPERTY = "jsonData";

    /** The callouts JSON data. */
    @JsonProperty(SlideCallouts.JSON_DATA_PROPERTY)
    private final String jsonData;

    /**
     * Jackson builds instances through this constructor, so its parameter name must match the
     * field's property name.
     */
    @JsonCreator
    public SlideCallouts(
            @JsonProperty(value = SlideCallouts.JSON_DATA_PROPERTY) String jsonData) {
        this.jsonData = jsonData;
	}

}
