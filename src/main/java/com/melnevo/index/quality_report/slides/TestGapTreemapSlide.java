/*
 * Defines a report slide that draws a test gap treemap for a chosen project, branch and path. The
 * parameters hold the user's choices: location, title, coverage sources, display mode, optional
 * outline options and comments. The result bundles the title, display mode, comments, outline
 * options and a wrapper. The wrapper carries the treemap tree, a count per test gap state, a
 * ratio, the partitions and cross-annotation projects used, and a baseline. Cross-annotation
 * projects are stored as strings, so the exported data holds plain text instead of project id
 * objects.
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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
@ReportSlide(userVisibleName = "Test Gap Treemap", previewImageFileName = "test-gap-treemap-slide.png")
public class TestGapTreemapSlide
		extends ReportSlideBase<TestGapTreemapSlide.TestGapTreemapSlideParameters, TestGapTreemapSlide.TestGapTreemapSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Empty constructor marked as the Jackson creator, so the slide can be deserialized without
	 * arguments.
	 */
	@JsonCreator
	public TestGapTreemapSlide() {
	}

	/**
	 * New parameters start with the default title, the DEFAULT display mode and an empty comment
	 * list. Location, partition selector and outline options start as null.
	 */
	@Override
	protected TestGapTreemapSlideParameters instantiateSlideParameters() {
		return new TestGapTreemapSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.TEST_GAP_TREEMAP;
	}

	@ExportToTypeScript
	public static class TestGapTreemapSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Has no default, so it is null until chosen. getReferencedProjects handles that case.
		 */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path",
				type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		@JsonProperty("slideTitle")
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String slideTitle = "Test Gap Treemap";

		/**
		 * Has no default, so getPartitionSelector returns null until a selector is set.
		 */
		@JsonProperty("partitionSelector")
		@SlideParameter(formattedName = "Coverage sources", type = ESlideOptionType.PARTITION_SELECTOR)
		private TestGapSlidePartitionSelector partitionSelector;

		/**
		 * Starts at DEFAULT, which shows all methods and test gaps.
		 */
		@JsonProperty("treemapDisplayMode")
		@SlideParameter(formattedName = "Display mode", type = ESlideOptionType.ONE_OF_ENUM_SELECTION)
		private ETreemapDisplayMode treemapDisplayMode = ETreemapDisplayMode.DEFAULT;

		/**
		 * May stay null. The getter below returns it without a nullability annotation, so callers
		 * should still expect null.
		 */
		@JsonProperty("outlineOptions")
		@SlideParameter(formattedName = "Outline options", type = ESlideOptionType.TREEMAP_OUTLINE_OPTIONS)
		private @Nullable TreeMapOutlineOptions outlineOptions;

		@JsonProperty("comments")
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported",
				type = ESlideOptionType.COMMENTS)
		private List<SlideComment> comments = new ArrayList<>();

		/**
		 * Follows the same rule as the metric trend slide: no location gives an empty list.
		 * Otherwise the list holds one project id, which is null when the project string is empty.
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

		public TreeMapOutlineOptions getOutlineOptions() {
			return outlineOptions;
		}
	}

	/** The data required to build a test gap treemap. */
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

		@JsonProperty("outlineOptions")
		private TreeMapOutlineOptions outlineOptions;

		/** Constructor for serialization. */
		public TestGapTreemapSlideResult() {
		}

		/**
		 * Stores every argument as given, including the treemap wrapper and outline options
		 * objects, without copying them.
		 */
		public TestGapTreemapSlideResult(String slideTitle, ETreemapDisplayMode treemapDisplayMode,
										 List<SlideComment> slideComments,
										 TreemapWrapper treemapWrapper, TreeMapOutlineOptions outlineOptions) {
			this.slideTitle = slideTitle;
			this.treemapDisplayMode = treemapDisplayMode;
			this.slideComments = slideComments;
			this.treemapWrapper = treemapWrapper;
			this.outlineOptions = outlineOptions;
		}
	}

	@ExportToTypeScript
	public static class TreemapWrapper implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("treemap")
		private MethodBasedTreeMapNode treemap;

		/**
		 * Counts how many entries fall into each test gap state. It is exported to TypeScript as a
		 * record from state name to number.
		 */
		@JsonProperty("stateCounter")
		private @ExportAsType("Record<string, number>") CounterSet<ETestGapState> stateCounter;

		@JsonProperty("ratio")
		private double ratio;

		@JsonProperty("usedPartitions")
		private List<String> usedPartitions;

		/**
		 * Holds strings instead of project ids. The constructor below converts each id with
		 * toString before storing it.
		 */
		@JsonProperty("usedCrossAnnotationProjects")
		private Collection<String> usedCrossAnnotationProjects;

		@JsonProperty("baseline")
		private long baseline;

		/** Constructor for serialization. */
		public TreemapWrapper() {
		}

		/**
		 * The state counter and partition list are stored by reference. Only the cross-annotation
		 * projects are turned into a new list of strings.
		 */
		public TreemapWrapper(MethodBasedTreeMapNode treemap,
							  CounterSet<ETestGapState> stateCounter, double ratio, List<String> usedPartitions,
							  Collection<PublicProjectId> usedCrossAnnotationProjects, long baseline) {
			this.treemap = treemap;
			this.stateCounter = stateCounter;
			this.ratio = ratio;
			this.usedPartitions = usedPartitions;
			this.usedCrossAnnotationProjects = CollectionUtils.map(usedCrossAnnotationProjects, ProjectIdBase::toString);
			this.baseline = baseline;
		}
	}

	/**
	 * The display modes a user can pick for the treemap. Each constant carries the label text
	 * shown for it.
	 */
	@ExportToTypeScript
	public enum ETreemapDisplayMode {
		DEFAULT("All methods & test gaps"),
		SHOW_EXECUTION("All methods & coverage"),
		HIDE_UNCHANGED_METHODS("Changed methods & test gaps");

		@JsonProperty("uiLabel")
		private final String uiLabel;

		/**
		 * Each constant passes its label here, and the label cannot change after construction.
		 */
		ETreemapDisplayMode(String uiLabel) {
			this.uiLabel = uiLabel;
		}
	}

}
