package com.melnevo.index.quality_report.slides;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/** Resets the render data of a title slide. */
class TitleSlideTest {

	/** The title the user entered stays in the slide parameters. */
	@Test
	void resetKeepsTitle() {
		TitleSlide slide = new TitleSlide();
		slide.getSlideParameters().setTitle("Quarterly Report");
		slide.resetRenderData();

		assertEquals("Quarterly Report",
				new ObjectMapper().valueToTree(slide).get("slideParameters").get("title").asText());
	}
}
