/*
 * Raises commit alerts when a long-lived clone finding disappears because its own code was edited
 * slightly while its first sibling stayed the same. execute loads or creates the scheduling
 * commit's alert record, runs the analysis at most once per commit under the "clone change"
 * executed flag, and writes the record back. runAnalysis reads the commit's churn list, preloads
 * previous and current content caches for the files of removed clone findings, and checks each
 * such finding. A check maps the old clone region into the new text and splits both regions into
 * statements. It accepts only small, nonzero statement differences, and then requires the first
 * sibling's mapped region to be unchanged.
 */
package com.melnevo.index.commit_alert.clone;

import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.algorithm.UpdateableTokenListLookahead;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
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
 * Calculates commit alerts for inconsistent clone changes. A change in code is called an inconsistent clone change
 * if it makes the clone disappear without there being a similar change in one of its sibling clones.
 *
 * A commit alert is generated for any change in a clone that meets the following criteria:
 * * It is a change (not a deletion)
 * * The disappearing clone finding is at least
 *      {@link InconsistentCloneChangeAlerter#AGE_THRESHOLD} old
 * * The first sibling clone did not change
 */
public class InconsistentCloneChangeAlerter extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Comment, whitespace and synthetic tokens are skipped when building statements, so edits
	 * touching only these produce identical statement lists.
	 */
	private static final Set<ETokenClass> IGNORED_TOKEN_CLASSES = EnumSet.of(ETokenClass.COMMENT,
			ETokenClass.WHITESPACE, ETokenClass.SYNTHETIC);
	/**
	 * Upper bound both for the difference in statement count and for the diff size between the old
	 * and new clone statements.
	 */
	private static final int MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE = 5;
	/**
	 * Upper bound on the count difference divided by the smaller statement count; for example, 10
	 * old and 14 new statements give 4/10 = 0.4 and pass, while 6 and 10 give 4/6 ≈ 0.67 and are
	 * rejected.
	 */
	private static final double MAX_RELATIVE_STATEMENT_CHANGE_SIZE = 0.5;
	/**
	 * Removed clones whose birth commit is less than seven days older than the scheduling commit
	 * raise no alert.
	 */
	private static final long AGE_THRESHOLD = DateUtils.daysToMilliseconds(7);
	/**
	 * Key under which the commit alert record marks this check as executed.
	 */
	private static final String CHECK_NAME = "clone change";
	/**
	 * Only removed findings with this type id are examined.
	 */
	private static final String CLONE_TYPE_ID = "Redundancy/Clones";

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "content")
	private TokenElementIndex prevContentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CommitAlertIndex commitAlertIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingChurnListIndex findingChurnListIndex;

	@DeltaSource(FindingChurnListIndex.class)
	private KeyDelta unusedFindingChurnListDelta;

	/**
	 * Set by prepareCaches before any check runs; the previous and current caches are built with
	 * the same preload paths.
	 */
	private TokenElementIndexCache previousCache;

	private TokenElementIndexCache currentCache;

	@Override
	public void execute() throws StorageException {
		CommitAlerts alerts = commitAlertIndex.getEntry(getSchedulingCommit());
		if (alerts == null) {
			alerts = new CommitAlerts(getSchedulingCommit());
		}
		// The flag is set before the analysis runs and the record is stored afterwards, so a later
		// run for the same commit skips the work; the record is stored even when no alert was
		// added.
		if (!alerts.hasBeenExecuted(CHECK_NAME)) {
			alerts.setExecuted(CHECK_NAME);
			runAnalysis(alerts);
			commitAlertIndex.setEntry(alerts);
		}
	}

	private void runAnalysis(CommitAlerts alerts) throws StorageException {
		FindingChurnList churnList = findingChurnListIndex.getEntry(getSchedulingCommit());
		// Without a churn list or removed findings there is nothing to check, and the caches are
		// left unprepared.
		if (churnList == null || churnList.getRemovedFindings().isEmpty()) {
			return;
		}
		prepareCaches(churnList);

		// The same type filter is applied in prepareCaches, so the file of every clone checked
		// here is among the preloaded paths.
		for (TrackedFinding removed : churnList.getRemovedFindings()) {
			if (CLONE_TYPE_ID.equals(removed.getTypeId())) {
				checkForInconsistentCloneChange(removed, alerts);
			}
		}
	}

	private void prepareCaches(FindingChurnList churnList) throws StorageException {
		// A set, so that several removed clones in one file add that path only once.
		Set<String> preloadPaths = new HashSet<>();
		for (TrackedFinding removed : churnList.getRemovedFindings()) {
			if (CLONE_TYPE_ID.equals(removed.getTypeId())) {
				preloadPaths.add(removed.getLocation().getUniformPath());
			}
		}
		List<UniformPath> uniformPathsToPreload = UniformPathCompatibilityUtil.convertCollection(preloadPaths);
		previousCache = new TokenElementIndexCache(prevContentIndex, uniformPathsToPreload);
		currentCache = new TokenElementIndexCache(contentIndex, uniformPathsToPreload);
	}

	private void checkForInconsistentCloneChange(TrackedFinding removedClone, CommitAlerts alerts)
			throws StorageException {
		// Only text-region clones can be mapped and split into statements, and young clones are
		// skipped before any content is read.
		if (!hasTextRegionLocation(removedClone) || isStillYoung(removedClone)) {
			return;
		}

		TextRegionLocation cloneLocation = CCSMAssert.checkedCast(removedClone.getLocation(),
				TextRegionLocation.class);
		TokenElementInfo oldElement = previousCache.getValue(cloneLocation.getUniformPath());
		CCSMAssert.isTrue(oldElement != null, "Expect element for clone to exist in previous version.");
		TokenElementInfo newElement = currentCache.getValue(cloneLocation.getUniformPath());
		// A file missing from the current content counts as a deletion rather than a change, so no
		// alert is raised.
		if (newElement == null) {
			return;
		}

		LocationAdjuster adjuster = new LocationAdjuster(oldElement.getText(), newElement.getText());
		// Maps the old clone region into the new text; a null result means there is no counterpart
		// region to compare.
		TextRegionLocation expectedLocation = adjuster.adjustLocation(cloneLocation);
		if (expectedLocation == null) {
			return;
		}
		if (isInconsistentChange(cloneLocation, oldElement, newElement, expectedLocation)) {
			createAlert(alerts, removedClone, cloneLocation, expectedLocation);
		}
	}

	private static boolean hasTextRegionLocation(TrackedFinding finding) {
		return finding.getLocation() instanceof TextRegionLocation;
	}

	private void createAlert(CommitAlerts alerts, TrackedFinding removedClone, TextRegionLocation cloneLocation,
			TextRegionLocation expectedLocation) throws StorageException {
		// Only the first sibling is consulted; the state of the other siblings does not affect
		// whether an alert is raised.
		CCSMAssert.isFalse(removedClone.getSiblingLocations().isEmpty(), "Expect clone to have siblings!");
		TextRegionLocation sibling = CCSMAssert.checkedCast(removedClone.getSiblingLocations().get(0),
				TextRegionLocation.class);
		TokenElementInfo oldSiblingElement = previousCache.getValue(sibling.getUniformPath());
		CCSMAssert.isTrue(oldSiblingElement != null, "Expect element for sibling to exist in previous version.");
		TokenElementInfo newSiblingElement = currentCache.getValue(sibling.getUniformPath());
		if (newSiblingElement == null) {
			// the sibling's element no longer exists, so no alert is created
			return;
		}
		LocationAdjuster adjuster = new LocationAdjuster(oldSiblingElement.getText(), newSiblingElement.getText());
		TextRegionLocation expectedSiblingLocation = adjuster.adjustLocation(sibling);
		// An alert requires the sibling region to map into its new text and DiffUtils to report
		// that region unchanged, meaning the clone changed while its sibling did not.
		if (expectedSiblingLocation == null || DiffUtils.isChanged(expectedSiblingLocation, oldSiblingElement,
				newSiblingElement)) {
			return;
		}
		String message = "Found potential inconsistent clone change in "
				+ UniformPathUtils.getElementName(cloneLocation.getUniformPath());
		// The context keeps the finding id, the old and new clone regions and the sibling's new
		// region.
		alerts.addAlert(new CommitAlert(message,
				new InconsistentCloneChangeContext(removedClone.getId(), cloneLocation, expectedLocation,
						expectedSiblingLocation)));
	}

	private static boolean isInconsistentChange(TextRegionLocation oldLocation, TokenElementInfo oldElement,
			TokenElementInfo newElement, TextRegionLocation newLocation) {
		List<String> oldStatements = extractCloneStatements(oldElement, oldLocation, "old");
		List<String> newStatements = extractCloneStatements(newElement, newLocation, "new");
		// An empty list comes from invalid offsets or from a region with no statement terminator,
		// and either case means no alert.
		if (oldStatements.isEmpty() || newStatements.isEmpty()) {
			return false;
		}
		// Both lists are non-empty at this point, so the minimum is at least one; for example, 8
		// old and 11 new statements give an absolute change of 3 and a relative change of 3/8 =
		// 0.375, both within bounds.
		int absoluteChangeSize = Math.abs(oldStatements.size() - newStatements.size());
		double relativeChangeSize = absoluteChangeSize / (double) Math.min(oldStatements.size(), newStatements.size());
		if (relativeChangeSize > MAX_RELATIVE_STATEMENT_CHANGE_SIZE
				|| absoluteChangeSize > MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE) {
			return false;
		}
		int diffSize = Diff.computeDelta(oldStatements, newStatements).getSize();
		// A zero diff means the statement texts are identical, so the finding vanished without a
		// statement change; a diff above the bound is treated as too large to flag.
		if (diffSize == 0 || diffSize > MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE) {
			return false;
		}
		return true;
	}

	private boolean isStillYoung(TrackedFinding removedClone) {
		// Age in milliseconds between the scheduling commit and the commit in which the clone was
		// born.
		long age = getSchedulingCommit().getTimestamp() - removedClone.getBirthCommit().getTimestamp();
		return age < AGE_THRESHOLD;
	}

	private static List<String> extractCloneStatements(TokenElementInfo element, TextRegionLocation location,
			String locationDescription) {
		int startOffset = location.getRawStartOffset();
		// The raw end offset is inclusive, so one is added to get the exclusive substring end; for
		// example, offsets 10 to 19 give substring(10, 20), which is ten characters.
		int endOffset = location.getRawEndOffset() + 1;
		String elementText = element.getText();
		// An empty range, or one running past the text, is logged and yields no statements.
		if (endOffset <= startOffset || endOffset > elementText.length()) {
			LOGGER.warn("Received invalid offsets [" + startOffset + "-" + endOffset + "] for " + locationDescription
					+ " element " + element.getUniformPath() + ", which has length " + elementText.length());
			return Collections.emptyList();
		}
		String textContent = elementText.substring(startOffset, endOffset);
		// Only the region's text is scanned, so token positions are relative to the region start.
		List<IToken> tokens = ScannerUtils.getTokens(textContent, element.getLanguage(), element.getUniformPath());
		List<String> result = new ArrayList<>();
		StringBuilder currentStatement = new StringBuilder();
		IStatementOracle statementOracle = LanguageProperties.of(element.getLanguage()).getStatementOracle();

		UpdateableTokenListLookahead lookahead = new UpdateableTokenListLookahead(tokens, 0);
		for (int i = 0; i < tokens.size(); ++i) {
			IToken token = tokens.get(i);
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (!IGNORED_TOKEN_CLASSES.contains(tokenClass)) {
				// The lookahead shares the token list and is moved to the current token before the
				// oracle is asked, so it can inspect the tokens that follow.
				lookahead.setCurrentIndex(i);
				if (statementOracle.isEndOfStatementToken(token.getType(), lookahead)) {
					// collapse multiple consecutive end of statement tokens
					if (currentStatement.length() > 0) {
						result.add(currentStatement.toString());
						currentStatement.setLength(0);
					}
				} else {
					// Token texts are joined without separators, so statements compare by token
					// text alone, and a statement is stored only once its terminator is seen.
					currentStatement.append(token.getText());
				}
			}
		}
		// Tokens after the last terminator are never flushed and are therefore dropped.
		return result;
	}
}
