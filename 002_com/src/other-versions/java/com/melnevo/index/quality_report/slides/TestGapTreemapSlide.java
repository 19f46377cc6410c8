/*
 * Defines a report slide that shows a test gap treemap, along with its settings and its render
 * output. The slide class gives the base class a fresh parameters object and its slide type
 * constant. The parameters hold the user's choices: project, branch and path, title, coverage
 * sources, display mode and comments. The result bundles the title, mode and comments with a
 * treemap wrapper that carries the tree and its statistics. Every field is serialized under an
 * explicit JSON name, and the nested types are also exported to TypeScript.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.treemap.MethodBasedTreeMapNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Report slide that shows a test gap treemap.
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Test Gap Treemap", previewImageFileName = "test-gap-treemap-slide.png")
public class TestGapTreemapSlide extends ReportSlideBase<TestGapTreemapSlide.TestGapTreemapSlideParameters, TestGapTreemapSlide.TestGapTreemapSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Jackson uses this no-argument constructor as the creator, so it builds the slide with no
	 * constructor arguments.
	 */
	@JsonCreator
	public TestGapTreemapSlide() {
	}

	/**
	 * Each call returns a new object, so the defaults come from its field initializers: the title
	 * "Test Gap Treemap", DEFAULT mode and an empty, mutable comment list.
	 */
	@Override
	protected TestGapTreemapSlideParameters instantiateSlideParameters() {
		return new TestGapTreemapSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.TEST_GAP_TREEMAP;
	}

	/**
	 * Each constant carries a UI label that Java never reads but that is serialized as "uiLabel",
	 * which is why the unused warning is suppressed.
	 */
	@ExportToTypeScript
	public enum ETreemapDisplayMode {
		DEFAULT("All methods & test gaps"),
		SHOW_EXECUTION("All methods & coverage"),
		HIDE_UNCHANGED_METHODS("Changed methods & test gaps");

		@SuppressWarnings("unused")
		@JsonProperty("uiLabel")
		private final String uiLabel;

		ETreemapDisplayMode(String uiLabel) {
			this.uiLabel = uiLabel;
		}
	}

	@ExportToTypeScript
	public static class TestGapTreemapSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		@JsonProperty("slideTitle")
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String slideTitle = "Test Gap Treemap";

		/**
		 * This field has no initializer, so it stays null until it is set, unlike the title, mode
		 * and comments.
		 */
		@JsonProperty("partitionSelector")
		@SlideParameter(formattedName = "Coverage sources", type = ESlideOptionType.PARTITION_SELECTOR)
		private TestGapSlidePartitionSelector partitionSelector;

		@JsonProperty("treemapDisplayMode")
		@SlideParameter(formattedName = "Display mode", type = ESlideOptionType.ONE_OF_ENUM_SELECTION)
		private ETreemapDisplayMode treemapDisplayMode = ETreemapDisplayMode.DEFAULT;

		@JsonProperty("comments")
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		private List<SlideComment> comments = new ArrayList<>();

		/**
		 * When no path is chosen yet, this returns an empty list. Otherwise it returns a
		 * one-element list with the path's project. Both lists are immutable.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * This returns the live list rather than a copy, so a caller that changes it changes the
		 * parameters.
		 */
		public List<SlideComment> getComments() {
			return comments;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public TestGapSlidePartitionSelector getPartitionSelector() {
			return partitionSelector;
		}

		public ETreemapDisplayMode getTreemapDisplayMode() {
			return treemapDisplayMode;
		}
	}

	/**
	 * The no-argument constructor leaves every field null, which suits deserialization. The
	 * four-argument constructor fills all fields.
	 */
	@ExportToTypeScript
	public static class TestGapTreemapSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty("slideTitle")
		private String slideTitle;

		@JsonProperty("treemapDisplayMode")
		private ETreemapDisplayMode treemapDisplayMode;

		@JsonProperty("slideComments")
		private List<SlideComment> slideComments;

		@JsonProperty("treemapWrapper")
		private TreemapWrapper treemapWrapper;

		public TestGapTreemapSlideResult() {
		}

		/**
		 * The arguments are stored as references without copying, so later changes to the comment
		 * list or wrapper show up here.
		 */
		public TestGapTreemapSlideResult(String slideTitle, ETreemapDisplayMode treemapDisplayMode,
										 List<SlideComment> slideComments, TreemapWrapper treemapWrapper) {
			this.slideTitle = slideTitle;
			this.treemapDisplayMode = treemapDisplayMode;
			this.slideComments = slideComments;
			this.treemapWrapper = treemapWrapper;
		}

	}

	/**
	 * Treemap data together with its statistics. Used in the {@link TestGapTreemapSlide}.
	 */
	@ExportToTypeScript
	public static class TreemapWrapper implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("treemap")
		private MethodBasedTreeMapNode treemap;

		/**
		 * The counter is exported to TypeScript as a plain record of numbers keyed by test gap
		 * state.
		 */
		@JsonProperty("stateCounter")
		@ExportAsType("Record<string, number>")
		private CounterSet<ETestGapState> stateCounter;

		@JsonProperty("ratio")
		private double ratio;

		@JsonProperty("usedPartitions")
		private List<String> usedPartitions;

		/**
		 * These are held as strings, although the constructor takes project ids.
		 */
		@JsonProperty("usedCrossAnnotationProjects")
		private Collection<String> usedCrossAnnotationProjects;

		@JsonProperty("baseline")
		private long baseline;

		public TreemapWrapper() {
		}

		public TreemapWrapper(MethodBasedTreeMapNode treemap,
							  CounterSet<ETestGapState> stateCounter,
							  double ratio, List<String> usedPartitions,
							  Collection<PublicProjectId> usedCrossAnnotationProjects,
							  long baseline) {
			this.treemap = treemap;
			this.stateCounter = stateCounter;
			this.ratio = ratio;
			this.usedPartitions = usedPartitions;
			// Each project id is turned into its toString form, so two ids become a collection of
			// two strings.
			this.usedCrossAnnotationProjects = CollectionUtils.map(usedCrossAnnotationProjects, ProjectIdBase::toString);
			this.baseline = baseline;
		}

	}
}
