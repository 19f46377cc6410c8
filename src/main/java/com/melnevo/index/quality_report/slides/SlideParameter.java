package com.melnevo.index.quality_report.slides;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a {@link SlideParametersBase} subclass as a parameter the user can set in the report generator. The
 * base class describes each marked field by a {@link SlideParametersBase.SlideParameterDescriptor}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SlideParameter {

	/** The name of the parameter as shown to the user. */
	String formattedName();

	/** A hint shown beside the input field; empty for none. */
	String inputHint() default "";

	/** The kind of input for the parameter. */
	ESlideOptionType type();
}
