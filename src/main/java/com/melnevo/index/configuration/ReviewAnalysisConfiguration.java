/*
 * Contributes code-review support to project creation. When the rating metric is enabled it
 * registers a rating synchronizer trigger, a summed assessment metric and review indexes, plus
 * browser-rating infrastructure unless web controls are disabled. The review comment finding is
 * always added to the findings schema, and when that finding is active a marker meta-index entry
 * is stored, which isCodeReviewFindingSupportEnabled later detects. Quality indicators expose the
 * metric and finding in the "Code review" group, adding the two rating options only when a feature
 * toggle is on.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.reviews.ElementReviewChangePersister;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewStatusIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.index.reviews.ReviewRatingSynchronizer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.StructuringConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** Configures reviews within Melnevo. */
public class ReviewAnalysisConfiguration extends AnalysisConfigurationBase {

	private static final String REVIEW_COMMENT_FINDING_NAME = "Review Comment Findings";

	public static final String CODE_REVIEW_ANALYSIS_GROUP = "Code review";

	/** Partition where all custom findings related to code reviews are stored in. */
	public static final String REVIEW_COMMENT_FINDING_PARTITION = "code-review-findings";

	/** Finding group for all code review findings. */
	public static final String REVIEW_COMMENT_FINDING_GROUP = "Review Comment";

	/** Finding category that groups finding groups related to code reviews. */
	public static final String CODE_REVIEW_FINDING_CATEGORY = "Code Review";

	/**
	 * Option names are shared by the annotations below and the validation message in
	 * configureProject, so the message always quotes the names the user sees.
	 */
	private static final String READ_IN_FILE_RATING_OPTION_NAME = "Read in-file ratings";
	private static final String DISABLE_RATING_WEB_CONTROLS_OPTION_NAME = "Disable browser-based rating";

	/** A file-based rating. */
	private final MetricDescriptor ratingMetric = new MetricDescriptor("Review Rating",
			"Assessment metric for a file-based review rating.", false);

	/** Enables processing of SolmeRio style in-file ratings. */
	@ConfigExposed(name = READ_IN_FILE_RATING_OPTION_NAME,
			description = "Enables processing of SolmeRio-style rating tags (@SolmeRio.Rating) that are stored in " +
					"files. This is a legacy option and should be kept off for newly created projects.")
	private boolean readInFileRating = false;

	/** Disables rating controls within Melnevo. */
	@ConfigExposed(name = DISABLE_RATING_WEB_CONTROLS_OPTION_NAME,
			description = "Disables rating of files within the browser. This option can only be enabled if " +
					"'Read in-file ratings' is turned on.")
	private boolean disableRatingWebControls = false;

	/** Finding descriptor for code review findings */
	private final FindingDescriptor codeReviewFinding = new FindingDescriptor(REVIEW_COMMENT_FINDING_NAME,
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Code Review findings can be manually created in the metrics perspective for selected code regions.");

	/** Constructor */
	public ReviewAnalysisConfiguration() {
		autoExpose();
	}

	/**
	 * Everything rating-related depends on the rating metric being enabled; the findings schema
	 * part further down runs regardless.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (ratingMetric.isMetricEnabled()) {
			// Rejects disableRatingWebControls=true with readInFileRating=false; this check runs
			// only when the rating metric is enabled, so with the metric disabled the combination
			// is accepted.
			if (disableRatingWebControls && !readInFileRating) {
				throw new ProjectConfigurationException(
						"The option '" + DISABLE_RATING_WEB_CONTROLS_OPTION_NAME + "' cannot be enabled while '"
								+ READ_IN_FILE_RATING_OPTION_NAME + "' is disabled.");
			}
			TriggerBuilder triggerBuilder = new TriggerBuilder(ReviewRatingSynchronizer.class,
					ETriggerConcurrency.PARALLEL);
			// The synchronizer receives the in-file flag as the string "true" or "false".
			triggerBuilder.addBlockParameter("in-file-rating", Boolean.toString(readInFileRating));
			proxy.createTrigger(triggerBuilder);

			MetricSchemaProxy schema = proxy.getCodeMetricSchema();
			// Registers the metric under id "rating" with an index source of the same name, as an
			// assessment aggregated by SUM.
			schema.addMetric("rating", schema.createMetricIndexSource("rating"), "Review Rating",
					"Review rating assessment", EMetricValueType.ASSESSMENT,
					MetricDirectorySchemaEntry.EAggregation.SUM);

			// Upload index, commit tree index, periodic change retriever and persister are created
			// only while browser-based rating stays enabled.
			if (!disableRatingWebControls) {
				proxy.createProjectIndex(ElementReviewUploadIndex.class);
				proxy.createProjectIndex(CommitTreeIndex.class, "element-review-commit-tree");

				ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
						new TriggerBuilder(ElementReviewChangeRetriever.class));
				proxy.createTrigger(
						new TriggerBuilder(ElementReviewChangePersister.class, ETriggerConcurrency.PARALLEL));
			}
			// The status index is created whenever the rating metric is enabled, whether or not
			// web controls are disabled.
			proxy.createProjectIndex(ElementReviewStatusIndex.class);
		}

		// The schema entry is added even when the finding is not active; only the marker below
		// depends on activation.
		proxy.addFindingsSchemaEntry(CODE_REVIEW_FINDING_CATEGORY, REVIEW_COMMENT_FINDING_GROUP, codeReviewFinding);
		if (codeReviewFinding.isActive()) {
			// Only the presence of this entry matters; it carries no data.
			proxy.addMetaIndexEntry(new CodeReviewEnabledMetaIndexEntry());
		}
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Declares that StructuringConfiguration must also be part of the project.
		return Collections.singletonList(StructuringConfiguration.class);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		// Copied into an ArrayList because the option items may be appended below.
		List<ConfigurationItemBase> items = new ArrayList<>(Arrays.asList(ratingMetric, codeReviewFinding));

		// Without the toggle, the two rating options are not registered, leaving both at their
		// defaults of false.
		if (EFeatureToggle.ENABLE_SOLMERIO_INFILE_RATING.isEnabled()) {
			items.add(getOptionForField("readInFileRating"));
			items.add(getOptionForField("disableRatingWebControls"));
		}

		template.registerConfigurationItems(CODE_REVIEW_ANALYSIS_GROUP, null, items);
	}

	/**
	 * Marker type looked up by class in the meta index; it has no fields beyond the serialization
	 * version.
	 */
	private static class CodeReviewEnabledMetaIndexEntry implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	/** Check whether code review finding support is enabled */
	public static boolean isCodeReviewFindingSupportEnabled(MetaIndex metaIndex) throws StorageException {
		// A non-null value means a project creation with an active code review finding stored the
		// marker.
		return metaIndex.getValue(CodeReviewEnabledMetaIndexEntry.class) != null;
	}
}
