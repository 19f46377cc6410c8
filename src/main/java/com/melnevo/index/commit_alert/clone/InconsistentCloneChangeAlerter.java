package com.melnevo.index.commit_alert.clone;

import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.algorithm.UpdateableTokenListLookahead;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IStatementOracle;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.LanguageProperties;
import eu.cqse.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexCache;
import org.solmerio.engine.index.resource.utils.DiffUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Analysis step that checks if any of the removed clones might be potential victims of an inconsistent clone
 * change.
 */
public class InconsistentCloneChangeAlerter extends AnalysisStepBase {

	/** Standard logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Token classes to filter out during clone text extraction. */
	private static final Set<ETokenType.ETokenClass> IGNORED_TOKEN_CLASSES = EnumSet.of(
			ETokenType.ETokenClass.COMMENT, ETokenType.ETokenClass.WHITESPACE, ETokenType.ETokenClass.SYNTHETIC);

	/**
	 * All clone changes larger than this limit will be excluded from the analysis. Assumes that a change of this size
	 * is unlikely to qualify as an inconsistent change.
	 */
	private static final int MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE = 5;

	/**
	 * All clone changes with a relative change size larger than this threshold will be excluded from the analysis.
	 * Assumes that a change of this size is unlikely to qualify as an inconsistent change.
	 */
	private static final double MAX_RELATIVE_STATEMENT_CHANGE_SIZE = 0.5;

	/** Minimum age a removed clone must have to be considered. */
	private static final long AGE_THRESHOLD = DateUtils.daysToMilliseconds(7);

	/** Name of this check, used to mark the commit alerts as executed. */
	private static final String CHECK_NAME = "clone change";

	/** The identifier or the clone type findings. */
	private static final String CLONE_TYPE_ID = "Redundancy/Clones";

	/** Various token elements indices required to extract clone statements. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;
	/**
	 * The previous revision's content index supplies the text the removed clone had before this
	 * commit.
	 */
	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "content")
	private TokenElementIndex prevContentIndex;

	/** The commit alert index where the detected alerts will be written to. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CommitAlertIndex commitAlertIndex;

	/**
	 * The {@link FindingChurnListIndex} which contains the findings tracked by the findings tracker. We get the removed
	 * findings from here.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingChurnListIndex findingChurnListIndex;

	/** Delta for the finding tracker churn list. We do not need it for the incremental update in this index. */
	@DeltaSource(FindingChurnListIndex.class)
	private KeyDelta unusedFindingChurnListDelta;

	/** Cache for the content index of the previous revision. */
	private TokenElementIndexCache previousCache;

	/** Cache for the content index of the current revision. */
	private TokenElementIndexCache currentCache;

	@Override
	public void execute() throws StorageException {
		// Other checks may already have stored alerts for this commit, so the existing entry is
		// extended instead of replaced.
		CommitAlerts alerts = commitAlertIndex.getEntry(getSchedulingCommit());
		if (alerts == null) {
			alerts = new CommitAlerts(getSchedulingCommit());
		}
		// Marking the check as executed and storing the entry makes reruns for the same commit
		// skip the analysis, so alerts are never added twice.
		if (!alerts.hasBeenExecuted(CHECK_NAME)) {
			alerts.setExecuted(CHECK_NAME);
			runAnalysis(alerts);
			commitAlertIndex.setEntry(alerts);
		}
	}

	/**
	 * Only removed findings of the clone type are examined; without a churn list or with no
	 * removed findings, the caches are never built.
	 */
	private void runAnalysis(CommitAlerts alerts) throws StorageException {
		FindingChurnList churnList = findingChurnListIndex.getEntry(getSchedulingCommit());

		if (churnList == null || churnList.getRemovedFindings().isEmpty()) {
			return;
		}

		// Caches must be built before the loop, because every element lookup in the checks reads
		// from them.
		prepareCaches(churnList);

		for (TrackedFinding removed : churnList.getRemovedFindings()) {
			if (CLONE_TYPE_ID.equals(removed.getTypeId())) {
				checkForInconsistentCloneChange(removed, alerts);
			}
		}
	}

	private void prepareCaches(FindingChurnList churnList) throws StorageException {
		Set<String> preloadPaths = new HashSet<>();
		for (TrackedFinding removed : churnList.getRemovedFindings()) {
			if (CLONE_TYPE_ID.equals(removed.getTypeId())) {
				// Only files of removed clones are preloaded; sibling files are not added here and
				// are read from the same caches in createAlert.
				preloadPaths.add(removed.getLocation().getUniformPath());
			}
		}

		List<UniformPath> uniformPathsToPreload = UniformPathCompatibilityUtil.convertCollection(preloadPaths);
		previousCache = new TokenElementIndexCache(prevContentIndex, uniformPathsToPreload);
		currentCache = new TokenElementIndexCache(contentIndex, uniformPathsToPreload);
	}

	/** Checks if the given removed clone is a potential victim of an inconsistent change. */
	private void checkForInconsistentCloneChange(TrackedFinding removedClone, CommitAlerts alerts)
			throws StorageException {
		if (!hasTextRegionLocation(removedClone) || isStillYoung(removedClone)) {
			return; // we must have a text region location and the clone may not be too young.
		}

		TextRegionLocation cloneLocation = CCSMAssert.checkedCast(removedClone.getLocation(),
				TextRegionLocation.class);
		// we need to load the element first to be able to determine the adjusted location.
		TokenElementInfo oldElement = getPreviousElementForLocation(cloneLocation);
		// A null element means the file is gone in this commit, so the clone vanished with it
		// rather than through an edit.
		TokenElementInfo newElement = currentCache.getValue(cloneLocation.getUniformPath());
		if (newElement == null) {
			// the clone might be in a truly deleted element
			return;
		}
		// Null means the old clone region has no counterpart in the new text, so nothing can be
		// compared.
		TextRegionLocation expectedLocation = getAdjustedLocation(cloneLocation, oldElement, newElement);
		if (expectedLocation == null) {
			// the location could not be adjusted to the new element
			return;
		}

		if (isInconsistentChange(cloneLocation, oldElement, newElement, expectedLocation)) {
			createAlert(alerts, removedClone, cloneLocation, expectedLocation);
		}
	}

	/** Returns the element for the given location from the previous revision. */
	private TokenElementInfo getPreviousElementForLocation(TextRegionLocation location) throws StorageException {
		TokenElementInfo oldElement = previousCache.getValue(location.getUniformPath());
		// A removed clone was tracked in the previous revision, so its element is expected to
		// exist there; a missing one fails the assertion.
		CCSMAssert.isTrue(oldElement != null,
				"Expect element for location '" + location + "' to exist in previous version.");
		return oldElement;
	}

	/** Returns the adjusted location of a finding after a commit */
	private static TextRegionLocation getAdjustedLocation(TextRegionLocation location, TokenElementInfo oldElement,
			TokenElementInfo newElement) {
		LocationAdjuster adjuster = new LocationAdjuster(oldElement.getText(), newElement.getText());
		return adjuster.adjustLocation(location);
	}

	/** Checks if given finding has {@link TextRegionLocation}. */
	private static boolean hasTextRegionLocation(TrackedFinding finding) {
		return finding.getLocation() instanceof TextRegionLocation;
	}

	private void createAlert(CommitAlerts alerts, TrackedFinding removedClone, TextRegionLocation cloneLocation,
			@NonNull TextRegionLocation expectedLocation) throws StorageException {
		// Only the first sibling is examined; a clone with several siblings raises at most one
		// alert.
		CCSMAssert.isFalse(removedClone.getSiblingLocations().isEmpty(), "Expect clone to have siblings!");
		TextRegionLocation sibling = CCSMAssert
				.checkedCast(removedClone.getSiblingLocations().get(0), TextRegionLocation.class);
		TokenElementInfo oldSiblingElement = getPreviousElementForLocation(sibling);
		TokenElementInfo newSiblingElement = currentCache.getValue(sibling.getUniformPath());
		if (newSiblingElement == null) {
			// the element of the sibling no longer exists.
			return;
		}
		TextRegionLocation expectedSiblingLocation = getAdjustedLocation(sibling, oldSiblingElement,
				newSiblingElement);

		try {
			// The alert fires only when the clone changed while its sibling kept its text, which
			// is the pattern of an inconsistent change.
			if (expectedSiblingLocation != null
					&& !DiffUtils.isChanged(expectedSiblingLocation, oldSiblingElement, newSiblingElement)) {
				String message = "Found potential inconsistent clone change in "
						+ UniformPathUtils.getElementName(cloneLocation.getUniformPath());
				alerts.addAlert(new CommitAlert(message,
						new InconsistentCloneChangeContext(removedClone.getId(), cloneLocation, expectedLocation,
								expectedSiblingLocation)));
			}
		} catch (DiffUtils.DiffComputationException e) {
			// A failed diff is logged and the alert skipped, so one bad sibling does not abort the
			// remaining removed clones.
			LOGGER.error("Unable to determine if clone sibling changed: " + e.getMessage(), e);
		}
	}

	/** Checks if the given clone changed inconsistently in a change. */
	private static boolean isInconsistentChange(TextRegionLocation oldLocation, TokenElementInfo oldElement,
			TokenElementInfo newElement, TextRegionLocation newLocation) {
		List<String> oldStatements = extractCloneStatements(oldElement, oldLocation, "old");
		List<String> newStatements = extractCloneStatements(newElement, newLocation, "new");

		// An empty side also guards the division below against a zero denominator.
		if (oldStatements.isEmpty() || newStatements.isEmpty()) {
			return false;
		}

		int absoluteChangeSize = Math.abs(oldStatements.size() - newStatements.size());
		// Dividing by the smaller statement count makes the ratio symmetric for growth and
		// shrinkage: 4 old and 6 new statements give 2 / 4 = 0.5, which still passes the
		// threshold, while 4 and 7 give 0.75 and are skipped.
		double relativeChangeSize = (double) absoluteChangeSize / Math.min(oldStatements.size(), newStatements.size());

		if (relativeChangeSize > MAX_RELATIVE_STATEMENT_CHANGE_SIZE
				|| absoluteChangeSize > MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE) {
			return false;
		}

		// only a small, but non-empty diff of the statements counts as inconsistent change.
		int diffSize = Diff.computeDelta(oldStatements, newStatements).getSize();
		// A zero-size delta means the statements are identical apart from ignored tokens, so only
		// formatting or comments changed and no alert is raised.
		return diffSize != 0 && diffSize <= MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE;
	}

	/** Checks whether the removed clone was created less than {@link #AGE_THRESHOLD} before the commit. */
	private boolean isStillYoung(TrackedFinding removedClone) {
		// Age is measured from the clone's birth commit to the commit being analyzed, not to the
		// current wall-clock time.
		long age = getSchedulingCommit().getTimestamp() - removedClone.getBirthCommit().getTimestamp();
		return age < AGE_THRESHOLD;
	}

	/** Returns the clone statements from the given element and location. */
	private static List<String> extractCloneStatements(TokenElementInfo element, TextRegionLocation location,
			String locationDescription) {
		// offsets must be converted to be exclusive end
		int startOffset = location.getRawStartOffset();
		// Raw end offsets are inclusive, so adding one gives the exclusive end that substring
		// expects; a clone covering offsets 10 to 19 yields substring(10, 20), ten characters.
		int endOffset = location.getRawEndOffset() + 1;
		String elementText = element.getText();

		// An empty or inverted range, or one reaching past the element text, is logged and yields
		// no statements, which makes isInconsistentChange return false instead of throwing.
		if (endOffset <= startOffset || endOffset > elementText.length()) {
			LOGGER.warn("Received invalid offsets [" + startOffset + "-" + endOffset + "] for " + locationDescription
					+ " element " + element.getUniformPath() + ", which has length " + elementText.length());
			return Collections.emptyList();
		}

		String textContent = elementText.substring(startOffset, endOffset);
		List<IToken> tokens = ScannerUtils.getTokens(textContent, element.getLanguage(), element.getUniformPath());
		IStatementOracle statementOracle = LanguageProperties.of(element.getLanguage()).getStatementOracle();

		return getCloneStatementFromTokens(tokens, statementOracle);
	}

	/**
	 * Returns the list of statements that make up the given clone token list. Comment, whitespace and synthetic tokens
	 * are discarded and all statements (identified via the given oracle) that remain are returned.
	 */
	private static List<String> getCloneStatementFromTokens(List<IToken> tokens, IStatementOracle statementOracle) {
		List<String> result = new ArrayList<>();
		StringBuilder currentStatement = new StringBuilder();

		UpdateableTokenListLookahead lookahead = new UpdateableTokenListLookahead(tokens, 0);
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();

			// comments, whitespace and synthetic tokens are ignored.
			if (IGNORED_TOKEN_CLASSES.contains(tokenClass)) {
				continue;
			}
			// The lookahead must point at the current token before the oracle is asked, because
			// skipped ignored tokens leave it at an older index.
			lookahead.setCurrentIndex(i);

			// Statement terminators are never appended; they only close the current statement, and
			// consecutive terminators add no empty strings.
			if (statementOracle.isEndOfStatementToken(token.getType(), lookahead)) {
				if (currentStatement.length() > 0) {
					result.add(currentStatement.toString());
					currentStatement.setLength(0);
				}
			} else {
				currentStatement.append(token.getText());
			}
		}

		// Tokens after the last terminator are dropped, so a clone text without a final terminator
		// loses its trailing statement.
		return result;
	}
}
