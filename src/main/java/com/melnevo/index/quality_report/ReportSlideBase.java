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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Superclass for slides that have to be rendered in reports.
 */
@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "fullType")
@JsonSubTypes({@JsonSubTypes.Type(value = TitleSlide.class),
		@JsonSubTypes.Type(value = MetricBarChartSlide.class), @JsonSubTypes.Type(value = MarkdownSlide.class),})
public abstract class ReportSlideBase<T extends SlideParametersBase, S extends SlideRenderDataBase> implements Serializable {

	private static final Logger LOGGER = LogManager.getLogger();

	/** ID for deserialisation. */
	private static final long serialVersionUID = 1L;

	private static final String CALLOUTS_PROPERTY = "callouts";

	//Java class name
	@JsonProperty("fullType")
	private final String fullType;

	/** Type of the slide. Matches {@link EReportSlide#name()}. */
	@JsonProperty("typeId")
	private String typeId;

	/** Slide specific parameters and configurable options. */
	@JsonProperty("slideParameters")
	@ExportAsType("SlideParametersBase")
	private T slideParameters;

	/** Additional annotations for the current slide. */
	@JsonProperty(CALLOUTS_PROPERTY)
	private @Nullable SlideCallouts callouts;

	/** Unique ID of this slide. */
	@JsonProperty("id")
	private @Nullable String id;

	/**
	 * The actual slide renderer result to display in the final report. Contains the renderer's rendered slide info
	 */
	@JsonProperty("rawRenderData")
	@ExportAsType("SlideRenderDataBase")
	protected @Nullable S rawRenderData;

	// Both abstract methods are called from this constructor, before any subclass field
	// initialisers have run. Implementations must therefore not read their own instance fields.
	// fullType takes the runtime class name, which is what the "fullType" type property carries in
	// JSON.
	public ReportSlideBase() {
		fullType = getClass().getName();
		typeId = getSlideType().name();
		slideParameters = instantiateSlideParameters();
	}

	@JsonCreator()
	public ReportSlideBase(@JsonProperty(CALLOUTS_PROPERTY) @Nullable SlideCallouts callouts,
						   @JsonProperty("id") String id) {
		// this() runs first so that fullType, typeId and the default parameters exist. Only
		// callouts and id are taken from the creator arguments.
		this();
		this.callouts = callouts;
		this.id = id;
	}

	/**
	 * The slide type of the actual implementation. A slide type is an enum version of the class name, used to avoid
	 * renaming all prior reports when slides get renamed in Java.
	 */
	protected abstract EReportSlide getSlideType();

	/**
	 * Returns a new {@link SlideParametersBase}, including default values.
	 */
	protected abstract T instantiateSlideParameters();

	public String getFullType() {
		return fullType;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setId(@Nullable String id) {
		this.id = id;
	}

	public @Nullable S getRawRenderData() {
		return rawRenderData;
	}

	public T getSlideParameters() {
		return slideParameters;
	}

	public void resetRenderData() {
		this.rawRenderData = null;
	}

	public void setIsDraft(boolean isDraft) {
		this.slideParameters.setSlideIsDraft(isDraft);
	}

	public @Nullable String getId() {
		return id;
	}

	/**
	 * Overwrites the default project for every changed {@link ProjectBranchPath} setting of a slide, if the old
	 * project used was the default.
	 */
	public void overwriteDefaultProjectBranchPath(ProjectBranchPath oldDefaultSetting,
												  ProjectBranchPath newDefaultSettings) {

		// Only descriptors of type PROJECT_BRANCH_PATH or PROJECT are touched, and both are read
		// as ProjectBranchPath. A match compares project IDs only, so a matching field is replaced
		// whole, branch and path included, by the shared newDefaultSettings instance. Fields that
		// are null keep their null.
		T slideParameters = getSlideParameters();
		for (SlideParametersBase.SlideParameterDescriptor descriptor : slideParameters.getParameterDescriptors()) {
			if (descriptor.type() == ESlideOptionType.PROJECT_BRANCH_PATH ||
					descriptor.type() == ESlideOptionType.PROJECT) {
				Field parameterField = ReflectionUtils.getField(slideParameters.getClass(),
						descriptor.getFieldName());
				// Parameter fields are private, so reflective access has to be enabled before get
				// and set.
				parameterField.setAccessible(true);
				try {
					ProjectBranchPath oldSetting = (ProjectBranchPath) parameterField.get(slideParameters);
					if (oldSetting != null && oldDefaultSetting.getProjectId().equals(oldSetting.getProjectId())) {
						parameterField.set(slideParameters, newDefaultSettings);
					}
				} catch (IllegalAccessException e) {
					LOGGER.error("Error trying to apply new default project for parameter " + descriptor.type(), e);
				}
			}
		}
	}

}
