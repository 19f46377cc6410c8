/*
 * Computes a per-file rating assessment and stores it in the "rating" partition of the metrics
 * index. execute drops entries of deleted content. For every path whose content or review status
 * changed, it combines the file text, the stored review status and the project's baseline
 * timestamp into one color via determineAssessment. It then stores an Assessment that weights that
 * color by the file's line count. In-file ratings are read only when the optional step parameter
 * enables them.
 */
package com.melnevo.index.reviews;

import com.melnevo.index.option.ProjectOptionIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.assessment.Rating;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes {@link ETrafficLightColor} between review status and element type based on in-file rating
 */
public class ReviewRatingSynchronizer extends AnalysisStepBase {

	public static final String METRIC_INDEX_PARTITION = "rating";
	public static final String IN_FILE_RATING_PARAMETER = "in-file-rating";

	/** Delta on the content index. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** Content index. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** Delta on review status index. */
	@DeltaSource(ElementReviewStatusIndex.class)
	private KeyDelta reviewStatusDelta;

	/** Review status index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementReviewStatusIndex reviewStatusIndex;

	/** Whether to read the in-file rating. */
	@StepParameter(value = IN_FILE_RATING_PARAMETER, optional = true)
	private boolean readInFileRating = false;

	/** Metrics index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** Project options index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectOptionIndex projectOptionIndex;

	@Override
	public void execute() throws StorageException {
		// Ratings of deleted files are removed first, so files gone from the content index keep no
		// stale assessment.
		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), METRIC_INDEX_PARTITION);
		PairList<String, Assessment> values = new PairList<>();

		// The union makes a status-only change re-rate a file even when its content is unchanged;
		// a list is needed because the getValues results below are matched to paths by position.
		List<String> uniformPaths = new ArrayList<>(CollectionUtils.unionSet(reviewStatusDelta.getAddedOrChangedKeysAsStrings(),
						contentDelta.getAddedOrChangedKeysAsStrings()));
		List<TokenElementInfo> tokenElements = contentIndex.getValues(uniformPaths);
		List<ElementReviewStatus> reviewStatusValues = reviewStatusIndex.getValues(uniformPaths);
		// The value is -1 when the option is unset or cannot be parsed, so the baseline branch in
		// determineAssessment is taken only for scheduling timestamps at or below -1.
		long baseline = CodeReviewBaselineOption.getBaselineOption(projectOptionIndex);
		for(int i = 0; i < uniformPaths.size(); i++) {
			TokenElementInfo tokenElement = tokenElements.get(i);
			// Paths with no content entry are skipped and get no rating written, even if their
			// review status changed.
			if(tokenElement != null){
				ElementReviewStatus reviewStatus = reviewStatusValues.get(i);
				values.add(uniformPaths.get(i), determineAssessment(tokenElement, reviewStatus, baseline));
			}
		}

		metricsIndex.setValues(values, METRIC_INDEX_PARTITION);
	}

	/** Determines the assessment that should be stored for the given element. */
	private Assessment determineAssessment(TokenElementInfo element, ElementReviewStatus reviewStatus, long baseline) {
		String content = element.getText();
		ETrafficLightColor color = ETrafficLightColor.RED;
		// Starting color is RED, or BASELINE when the scheduling commit is at or before the
		// baseline. Otherwise, a review status older than the scheduling commit returns RED at
		// once, without looking at the status or the in-file rating.
		if (getSchedulingCommit().getTimestamp() <= baseline) {
			color = ETrafficLightColor.BASELINE;
		} else if(reviewStatus != null && reviewStatus.getTimestamp() < getSchedulingCommit().getTimestamp()) {
			return singleFileAssessment(content, color);
		}

		// A status counts only if it is newer than the baseline; e.g. baseline 1000 and scheduling
		// 900 give BASELINE, and a review at 1200 then replaces it with the status color, such as
		// GREEN for DONE.
		if (reviewStatus != null && reviewStatus.getTimestamp() > baseline) {
			color = reviewStatus.getStatus().getColor();
		} else if (readInFileRating) {
			color = determineInFileRating(content, color);
		}

		return singleFileAssessment(content, color);
	}

	/**
	 * Determines an ETrafficLightColor in-file rating if it exists
	 * and returns the defaultcolor otherwise.
	 */
	private static ETrafficLightColor determineInFileRating(String content, ETrafficLightColor defaultColor) {
		Rating storedRating = new Rating(content);
		// A null stored rating means the text holds no rating, so the caller's fallback color is
		// kept.
		if (storedRating.getStoredRating() == null) {
			return defaultColor;
		}
		return storedRating.getRating();
	}

	/**
	 * Creates an {@link Assessment} with the given color and the number of lines from the content as the
	 * assessed LOC.
	 */
	private static Assessment singleFileAssessment(String content, ETrafficLightColor color) {
		Assessment assessment = new Assessment();
		// The whole file gets the single color, weighted by its line count; three lines of content
		// add weight 3 to that color.
		assessment.add(color, StringUtils.splitLinesAsList(content).size());
		return assessment;
	}
}
