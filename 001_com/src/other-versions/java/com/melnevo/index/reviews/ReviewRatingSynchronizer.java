package com.melnevo.index.reviews;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
 * A synchronizer updating the melnevo:rating metric if there is new review information.
 */
public class ReviewRatingSynchronizer extends AnalysisStepBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The index partition where all assessments made by this synchronizer are stored */
	public static final String METRIC_INDEX_PARTITION = "rating";

	/** The {@link ReviewRatingSynchronizer} step parameter. */
	public static final String IN_FILE_RATING_PARAMETER = "in-file-rating";

	/** The delta containing file changes. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The index containing all elements for which there is content. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The delta containing review status changes. */
	@DeltaSource(ElementReviewStatusIndex.class)
	private KeyDelta reviewStatusDelta;

	/** The index containing the code review status of each file. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementReviewStatusIndex reviewStatusIndex;

	/**
	 * Whether in-file rating information should be taken into account in case an explicit review status is missing.
	 */
	@StepParameter(value = IN_FILE_RATING_PARAMETER, optional = true)
	private boolean readInFileRating = false;

	/** The metrics index to write into. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** The project option index to read the baseline configuration from */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectOptionIndex projectOptionIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Deleted files are removed first so they do not keep a stale rating.
		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), METRIC_INDEX_PARTITION);

		PairList<String, Assessment> values = new PairList<>();
		// The union covers files changed by content only, by review only, or by both, each once.
		List<String> uniformPaths = new ArrayList<>(CollectionUtils.unionSet(
				reviewStatusDelta.getAddedOrChangedKeysAsStrings(), contentDelta.getAddedOrChangedKeysAsStrings()));
		// Both lookups return lists aligned with uniformPaths by index, with null for missing
		// entries; the loop relies on that alignment.
		List<TokenElementInfo> tokenElements = contentIndex.getValues(uniformPaths);
		List<ElementReviewStatus> reviewStatusValues = reviewStatusIndex.getValues(uniformPaths);
		long baseline = getBaseline();

		for (int i = 0; i < uniformPaths.size(); i++) {
			TokenElementInfo tokenElement = tokenElements.get(i);
			// Paths without content, such as a review of a deleted file, get no rating.
			if (tokenElement != null) {
				ElementReviewStatus reviewStatus = reviewStatusValues.get(i);
				values.add(uniformPaths.get(i), determineAssessment(tokenElement, reviewStatus, baseline));
			}
		}

		metricsIndex.setValues(values, METRIC_INDEX_PARTITION);
	}

	/**
	 * Determine appropriate {@link ETrafficLightColor rating} based on the given code review status or content in case
	 * the file was reviewed....
	 * <ul>
	 * <li>...after the specified baseline</li>
	 * <li>...after the latest file change</li>
	 * </ul>
	 * and the in-file rating, in case its there otherwise it defaults to red.
	 */
	private Assessment determineAssessment(TokenElementInfo element, ElementReviewStatus reviewStatus, long baseline) {
		String content = element.getText();
		ETrafficLightColor color = ETrafficLightColor.RED;

		// Commits at or before the baseline start from BASELINE instead of RED.
		if (getSchedulingCommit().getTimestamp() <= baseline) {
			color = ETrafficLightColor.BASELINE;
		} else if (reviewStatus != null && reviewStatus.getTimestamp() < getSchedulingCommit().getTimestamp()) {
			return singleFileAssessment(content, color);
		}

		// A review counts only if it is newer than the baseline; with no baseline (-1) any review
		// counts.
		if (reviewStatus != null && reviewStatus.getTimestamp() > baseline) {
			color = reviewStatus.getStatus().getColor();
		} else if (readInFileRating) {
			color = determineInFileRating(content, color);
		}

		return singleFileAssessment(content, color);
	}

	/**
	 * Try to parse an in-file rating. Use the provided {@code defaultColor} if it was absent in the in-file rating or
	 * could not be parsed.
	 */
	private static ETrafficLightColor determineInFileRating(String content, ETrafficLightColor defaultColor) {
		Rating storedRating = new Rating(content);
		// A missing or unparsable in-file rating keeps the colour chosen so far, RED or BASELINE.
		if (storedRating.getStoredRating() == null) {
			return defaultColor;
		}

		return storedRating.getRating();
	}

	/** Returns the configured baseline for review states, or -1 if there is none. */
	private long getBaseline() throws StorageException {
		CodeReviewBaselineOption baselineOption = (CodeReviewBaselineOption) ProjectOptionRegistry.getInstance()
				.getOption("<p>", "review.baseline", null, CodeReviewBaselineOption.class, projectOptionIndex);
		if (baselineOption != null) {
			try {
				LocalDate baselineDate = baselineOption.getBaselineDate();
				if (baselineDate == null) {
					return -1;
				}
				// The baseline starts at local midnight of the server's default time zone, so the
				// same date can give different instants on servers in different zones.
				return baselineDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
			} catch (ParseException e) {
				// A malformed baseline is logged and treated as no baseline instead of failing the
				// step.
				LOGGER.error("Failed to parse base line, so ignoring this option: " + e.getMessage(), e);
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * The whole file gets one colour, weighted by its line count: a 120-line file adds 120 lines
	 * of that colour.
	 */
	private static Assessment singleFileAssessment(String content, ETrafficLightColor color) {
		Assessment assessment = new Assessment();
		assessment.add(color, StringUtils.splitLinesAsList(content).size());
		return assessment;
	}

}
