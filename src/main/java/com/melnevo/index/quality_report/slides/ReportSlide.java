package com.melnevo.index.quality_report.slides;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a slide class that users can add to a quality report, with the name and preview image shown for it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReportSlide {

	/** The name of the slide type as shown to the user. */
	String userVisibleName();

	/** The file name of the image that previews the slide type. */
	String previewImageFileName();
}
