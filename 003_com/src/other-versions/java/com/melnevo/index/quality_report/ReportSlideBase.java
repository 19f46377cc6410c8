package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.quality_report.slides.EReportSlide;
import com.melnevo.index.quality_report.slides.ESlideOptionType;
import com.melnevo.index.quality_report.slides.MarkdownSlide;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SlideParametersBase;
import com.melnevo.index.quality_report.slides.TitleSlide;

import java.io.Serializable;
import java.lang.reflect.Field;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/** Base class for report slides. */
@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "fullType")
@JsonSubTypes({ @JsonSubTypes.Type(TitleSlide.class), @JsonSubTypes.Type(MetricBarChartSlide.class),
		@JsonSubTypes.Type(MarkdownSlide.class) })
public abstract class ReportSlideBase<T extends SlideParametersBase, S extends SlideRenderDataBase>
		implements Serializable {

	private static final Logger LOGGER = LogManager.getLogger();

	// Changing this id makes Java deserialization of previously serialized slides fail.
	private static final long serialVersionUID = 1L;

	// The field annotation and the creator parameter share this constant, so both bind the same
	// JSON name.
	private static final String CALLOUTS_PROPERTY = "callouts";

	/** The fully qualified java type name of the class represented by this slide. */
	@JsonProperty("fullType")
	private final String fullType = getClass().getName();

	/** The unique type for that slide. */
	@JsonProperty("typeId")
	private String typeId;

	/** Parameters that were provided by the user. */
	@JsonProperty("slideParameters")
	@ExportAsType("SlideParametersBase")
	private T slideParameters;

	/** The callouts of the slide. */
	@Nullable
	@JsonProperty(CALLOUTS_PROPERTY)
	private SlideCallouts callouts;

	/** Data needed for rendering. */
	@Nullable
	@JsonProperty("rawRenderData")
	@ExportAsType("SlideRenderDataBase")
	protected S rawRenderData;

	/** Default constructor for serialization. */
	public ReportSlideBase() {
		// These abstract calls run before the subclass's own field initializers. Implementations
		// must not depend on instance fields of the subclass.
		typeId = getSlideType().name();
		// Every new slide starts with a non-null default parameter object, including before
		// Jackson fills in stored values.
		slideParameters = instantiateSlideParameters();
	}

	/**
	 * Constructor used during deserialization.
	 */
	@JsonCreator
	public ReportSlideBase(
			@Nullable @JsonProperty(value = CALLOUTS_PROPERTY) SlideCallouts callouts) {
		// Delegating sets typeId and the default parameters. Callouts is the only value passed
		// through the creator; Jackson fills the other properties afterwards.
		this();
		this.callouts = callouts;
	}

	/** Return the slide type. Same as the typeId. */
	protected abstract EReportSlide getSlideType();

	/** Instantiate a default instance of the parameter type. */
	protected abstract T instantiateSlideParameters();

	/** Returns the {@link #fullType}. */
	public String getFullType() {
		return fullType;
	}

	/** Returns the {@link #typeId}. */
	public String getTypeId() {
		return typeId;
	}

	@Nullable
	/** Returns the {@link #rawRenderData}. */
	public S getRawRenderData() {
		return rawRenderData;
	}

	/** Returns the {@link #slideParameters}. */
	public T getSlideParameters() {
		return slideParameters;
	}

	/** Clears out the previously rendered data if present. */
	public void resetRenderData() {
		// After a reset, getRawRenderData returns null until new render data is assigned.
		rawRenderData = null;
	}

	/**
	 * Updates the draft state of the slide parameters.
	 */
	public void setIsDraft(boolean isDraft) {
		slideParameters.setSlideIsDraft(isDraft);
	}

	/**
	 * Iterate over all parameters of this slide that are {@link ESlideOptionType#PROJECT_BRANCH_PATH} or
	 * {@link ESlideOptionType#PROJECT} and overwrite the value, if it matches the old default project.
	 */
	public void overwriteDefaultProjectBranchPath(ProjectBranchPath oldDefaultSetting,
			ProjectBranchPath newDefaultSettings) {
		T slideParameters = getSlideParameters();
		for (SlideParametersBase.SlideParameterDescriptor descriptor : slideParameters.getParameterDescriptors()) {
			// Fields of these two option types are cast to ProjectBranchPath below. A field of
			// another class throws ClassCastException, which is not caught here.
			if (descriptor.type() == ESlideOptionType.PROJECT_BRANCH_PATH ||
					descriptor.type() == ESlideOptionType.PROJECT) {
				Field parameterField = ReflectionUtils.getField(slideParameters.getClass(),
						descriptor.getFieldName());
				// Parameter fields are private, so reflection needs access enabled before get and
				// set.
				parameterField.setAccessible(true);
				try {
					ProjectBranchPath oldSetting = (ProjectBranchPath) parameterField.get(slideParameters);
					// Only the project or alias is compared, so branch and path are ignored. A
					// null field is left unchanged. Every matching field receives the same
					// newDefaultSettings instance.
					if (oldSetting != null
							&& oldDefaultSetting.getProjectOrAlias().equals(oldSetting.getProjectOrAlias())) {
						parameterField.set(slideParameters, newDefaultSettings);
					}
				} catch (IllegalAccessException e) {
					// The failure is logged and the loop goes on with the remaining parameters.
					LOGGER.error("Error trying to apply new default project for parameter " +
							descriptor.type(), e);
				}
			}
		}
	}

}
