/*
 * Base for the parameter object of each slide type. @JsonTypeInfo with Id.CLASS writes the
 * concrete class name into the JSON and uses it to choose the subclass when reading. @JsonSubTypes
 * lists the twelve parameter classes. While an instance is being constructed, a field initializer
 * reflectively scans the concrete class for @SlideParameter fields and builds a descriptor list.
 * That list is serialized together with the draft flag. Subclasses must supply
 * getReferencedProjects.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Abstract base class for all slide parameters. Parameter fields are marked with {@link SlideParameter} and are
 * described by {@link SlideParameterDescriptor}s.
 */
@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({@JsonSubTypes.Type(value = TitleSlide.TitleSlideParameters.class),
		@JsonSubTypes.Type(value = SectionTitleSlide.SectionTitleSlideParameters.class),
		@JsonSubTypes.Type(value = SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters.class),
		@JsonSubTypes.Type(value = TasksSlide.TasksSlideParameters.class),
		@JsonSubTypes.Type(value = TestGapTreemapSlide.TestGapTreemapSlideParameters.class),
		@JsonSubTypes.Type(value = ImageSlide.ImageSlideParameters.class),
		@JsonSubTypes.Type(value = TaskDetailSlide.TaskDetailSlideParameters.class),
		@JsonSubTypes.Type(value = MetricBarChartSlide.MetricBarChartSlideParameters.class),
		@JsonSubTypes.Type(value = MarkdownSlide.MarkdownSlideParameters.class),
		@JsonSubTypes.Type(value = FindingDetailSlide.FindingDetailSlideParameters.class),
		@JsonSubTypes.Type(value = MetricTrendChartSlide.MetricTrendChartSlideParameters.class),
		@JsonSubTypes.Type(value = AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters.class)
})
public abstract class SlideParametersBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Determines if the slide is currently a draft. */
	@JsonProperty(value = "slideIsDraft")
	private boolean slideIsDraft;

	@JsonProperty(value = "parameterDescriptors")
	private final List<SlideParameterDescriptor> parameterDescriptors = collectAnnotatedParameters();

	protected SlideParametersBase() {
	}

	// Walks the fields returned by ReflectionUtils.getAllFields and builds one descriptor per
	// @SlideParameter field, carrying the field name, formatted name, type and input hint. The
	// descriptors keep the order in which the fields were returned.
	private UnmodifiableList<SlideParameterDescriptor> collectAnnotatedParameters() {
		List<SlideParameterDescriptor> descriptors = new ArrayList<>();
		Set<String> seenParameterNames = new HashSet<>();
		ReflectionUtils.getAllFields(getClass()).forEach(field -> {
			SlideParameter annotation = field.getAnnotation(SlideParameter.class);
			{
				if (annotation == null) {
					// This return leaves only the lambda, so the loop simply skips a field that
					// has no annotation and moves on to the next one.
					return;
				}

				// Set.add returns false for a name it has already seen. If two annotated fields
				// share a name, such as a subclass and its superclass both declaring one,
				// construction fails with UnsupportedOperationException.
				if (!seenParameterNames.add(field.getName())) {
					throw new UnsupportedOperationException(
							"Field " + field.getName() + " is already present for parameter class " + getClass()
									.getSimpleName());
				}
			}
			descriptors.add(
					new SlideParameterDescriptor(field.getName(), annotation.formattedName(), annotation.type(),
							annotation.inputHint()));
		});
		// The list is returned as an UnmodifiableList, and getParameterDescriptors hands out that
		// same object.
		return CollectionUtils.asUnmodifiable(descriptors);
	}

	public void setSlideIsDraft(boolean slideIsDraft) {
		this.slideIsDraft = slideIsDraft;
	}

	public boolean slideIsDraft() {
		return this.slideIsDraft;
	}

	/** Nonnull return value! */
	public abstract List<PublicProjectId> getReferencedProjects();

	public List<SlideParameterDescriptor> getParameterDescriptors() {
		return parameterDescriptors;
	}

	// Implements the SlideParameter annotation interface, so code can read a descriptor through
	// the same formattedName, type and inputHint accessors as the annotation it was built from.
	// getFieldName adds the name of the field that carried the annotation.
	@ExportToTypeScript
	public static class SlideParameterDescriptor implements SlideParameter, Serializable {
		private static final long serialVersionUID = 1L;

		private static final String NAME_PROPERTY = "name";
		private static final String FORMATTED_NAME_PROPERTY = "formattedName";
		private static final String TYPE_PROPERTY = "type";
		private static final String INPUT_HINT_PROPERTY = "inputHint";

		@JsonProperty(value = NAME_PROPERTY)
		private final String name;

		@JsonProperty(value = FORMATTED_NAME_PROPERTY)
		private final String formattedName;

		@JsonProperty(value = TYPE_PROPERTY)
		private final ESlideOptionType type;

		@JsonProperty(value = INPUT_HINT_PROPERTY)
		private final String inputHint;

		/**
		 * The constructor is private, so instances come only from collectAnnotatedParameters in
		 * the enclosing class and from Jackson when reading JSON.
		 */
		@JsonCreator
		private SlideParameterDescriptor(@JsonProperty(value = NAME_PROPERTY) String name,
				@JsonProperty(value = FORMATTED_NAME_PROPERTY) String formattedName,
				@JsonProperty(value = TYPE_PROPERTY) ESlideOptionType type,
				@JsonProperty(value = INPUT_HINT_PROPERTY) String inputHint) {
			this.name = name;
			this.formattedName = formattedName;
			this.type = type;
			this.inputHint = inputHint;
		}

		@Override
		public String formattedName() {
			return formattedName;
		}

		@Override
		public String inputHint() {
			return inputHint;
		}

		@Override
		public ESlideOptionType type() {
			return type;
		}

		public String getFieldName() {
			return name;
		}

		@Override
		public Class<? extends Annotation> annotationType() {
			return null;
		}
	}
}
