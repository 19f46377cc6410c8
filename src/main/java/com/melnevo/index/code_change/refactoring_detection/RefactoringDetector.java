package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.MethodMatchRegion;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps track of all changed regions and allows to detect and store if the changes contain meaningful information or
 * are only renames and/or refactorings.
 */
public class RefactoringDetector implements Serializable {

	/**
	 * Only changedRegions, renameDetector and timestamp are serialized; the transient cache and
	 * matched list are restored lazily or on the next call.
	 */
	private static final long serialVersionUID = 641694698987822245L;

	/**
	 * Contains all matched and changed regions.
	 *
	 * The first element of each entry is the match (= previous version) and the second is the new (= changed version)
	 * of the region.
	 */
	private final PairList<MatchRegion, MatchRegion> changedRegions;

	/** Detects renamings across regions of the same identity. */
	private final RenameDetector renameDetector;

	/**
	 * Cache of {@link RefactoringDetectorStrategyFactory#createRefactoringDetectorStrategy(ELanguage, RenameDetector)}.
	 */
	private transient Map<ELanguage, IRefactoringDetectorStrategy<? extends MatchRegion>> refactoringDetectorCache = new HashMap<>();

	/** All processed matched regions of the current analysis loop. */
	private transient List<MatchRegion> matchedRegions;

	/** The timestamp of the current analysis loop. */
	private final long timestamp;

	private static final Logger LOGGER = LogManager.getLogger();

	public RefactoringDetector(long currentAnalysisTimestamp) {
		timestamp = currentAnalysisTimestamp;
		renameDetector = new RenameDetector();
		changedRegions = new PairList<>();
	}

	/**
	 * Runs the rename detection on the passed regions. If new renamings were detected, the new versions of all
	 * {@link #changedRegions} are added to the passed list and the changed regions are reset.
	 */
	public void detectRenamingsAndLoadChangedRegions(List<MatchRegion> regions) {
		boolean newRenamingsDetected = renameDetector.detectRenames(regions);
		if (newRenamingsDetected) {
			// Changed regions recorded earlier are queued for renewed detection because new
			// renamings can alter their outcome; they are cleared so each one is returned once.
			regions.addAll(popAllChangedRegions());
		}
	}

	/**
	 * Marks the passed {@link MatchRegion}s if they have changed or were pure refactoring, renaming and/or moving
	 * modifications and sets their last change timestamp. Changed regions are remembered together with their match.
	 */
	public void markIfRefactoredAndSetLastChangeTimestamp(List<MatchRegion> newRegions) {
		// Kept so that method strategies can see all regions of this loop while checking one of
		// them.
		matchedRegions = newRegions;
		for (MatchRegion newRegion : newRegions) {
			if (!newRegion.isMatched()) {
				continue;
			}

			try {
				long changeTimestamp;
				// A change counts only if it is not purely a refactoring; otherwise the timestamp
				// of the match is carried over.
				if (isChangedRegion(newRegion)) {
					changeTimestamp = timestamp;
					// Remember both versions of the region, so they can be saved with their changes.
					changedRegions.add(newRegion.getMatch(), newRegion);
					// Mark partners for being persisted in the Index.
					newRegion.setNeedsToBeSavedForRefactoringDetection(true);
					// Both versions are flagged so the previous version is also available when the
					// change is persisted.
					newRegion.getMatch().setNeedsToBeSavedForRefactoringDetection(true);
				} else {
					changeTimestamp = newRegion.getLastChangeTimestampOfMatch();
				}

				newRegion.setLastChangeTimestamp(changeTimestamp);
			} catch (Exception exception) {
				// @formatter:off
				LOGGER.error("Error during refactoring detection, skipping region '" + newRegion + "'", exception);
				// @formatter:on
			}
		}
	}

	/** Returns the new versions of all {@link #changedRegions} and clears them. */
	private List<MatchRegion> popAllChangedRegions() {
		List<MatchRegion> list = new ArrayList<>();
		for (int i = 0; i < changedRegions.size(); i++) {
			MatchRegion newRegion = changedRegions.getSecond(i);
			list.add(newRegion);
		}
		changedRegions.clear();
		return list;
	}

	/**
	 * Checks whether the region has changed in comparison to its match in a way that is not only a refactoring.
	 */
	private boolean isChangedRegion(MatchRegion region) {
		// Callers must load content for the region and its match first, e.g. via
		// ensureRegionsHaveContent.
		CCSMAssert.isTrue(region.hasContent() && region.getMatch().hasContent(),
				"Region must have content to investigate changes!");

		if (!isChangedRegionHash(region)) {
			// With an equal content hash, a method can still count as changed when its parameter
			// hash differs; other regions count as unchanged.
			if (region instanceof MethodMatchRegion && region.getMatch() instanceof MethodMatchRegion) {
				if (!isChangedMethodParameterHash((MethodMatchRegion) region)) {
					// Neither the content nor the parameters of the method have changed.
					return false;
				}
			} else {
				return false;
			}
		}

		IRefactoringDetectorStrategy<? extends MatchRegion> refactoringDetectorStrategy = getRefactorDetectionStrategy(
				region);

		if (refactoringDetectorStrategy instanceof IMethodRefactoringDetectorStrategy) {
			List<MethodMatchRegion> matchedMethods = new ArrayList<>();
			// Unmatched method regions are included as well, since the list is not filtered by
			// match state.
			matchedRegions.stream().filter(matchedRegion -> matchedRegion instanceof MethodMatchRegion)
					.forEach(matchedRegion -> matchedMethods.add((MethodMatchRegion) matchedRegion));
			// Provide all matched methods to the strategy.
			((IMethodRefactoringDetectorStrategy) refactoringDetectorStrategy).addAllMatchedMethods(matchedMethods);
			return !((IMethodRefactoringDetectorStrategy) refactoringDetectorStrategy)
					.containsRefactoringsOnly((MethodMatchRegion) region);
		} else if (refactoringDetectorStrategy instanceof IRegionRefactoringDetectorStrategy) {
			return !((IRegionRefactoringDetectorStrategy) refactoringDetectorStrategy).containsRefactoringsOnly(region);
		} else {
			CCSMAssert.fail("Unknown implementation of IRefactoringDetectorStrategy!");
		}
		// Reached only when the assertion above does not throw.
		return false;
	}

	private IRefactoringDetectorStrategy<? extends MatchRegion> getRefactorDetectionStrategy(MatchRegion region) {
		// The field is transient, so after deserialization it is null and has to be recreated
		// here.
		if (refactoringDetectorCache == null) {
			refactoringDetectorCache = new HashMap<>();
		}

		// Strategies are cached per content language and share this detector's rename detector.
		return refactoringDetectorCache.computeIfAbsent(region.getContent().getLanguage(),
				language -> RefactoringDetectorStrategyFactory.createRefactoringDetectorStrategy(language,
						renameDetector));
	}

	/**
	 * Checks whether the parameter hash of the new region differs (is not equal to) the one recorded and stored during
	 * the last analysis run.
	 */
	private static boolean isChangedMethodParameterHash(MethodMatchRegion region) {
		MethodMatchRegion match = (MethodMatchRegion) region.getMatch();

		// An exporter upgrade is treated as an unchanged parameter hash so that it does not appear
		// as a change.
		if (isAbapExporterUpgrade(region, match)) {
			// The parameter hashes are not comparable across ABAP exporter versions.
			return false;
		}

		return !region.getParameterHash().equals(match.getParameterHash());
	}

	/** Checks whether region is exported with a new ABAP exporter version whereas its counterpart was the older one. */
	private static boolean isAbapExporterUpgrade(MethodMatchRegion newRegion, MethodMatchRegion oldRegion) {
		if (newRegion.getLanguage() != ELanguage.ABAP) {
			return false;
		}
		ShallowEntity oldEntity = oldRegion.getContent().getEntity();
		ShallowEntity newEntity = newRegion.getContent().getEntity();
		// Only ABAP regions whose old and new entities both have subtype "function" are checked.
		if (!oldEntity.getSubtype().equals("function")
				|| !newEntity.getSubtype().equals("function")) {
			return false;
		}
		List<IToken> oldFunctionTokens = oldRegion.getContent().getEntity().ownStartTokens();
		// The old version is taken as exported by the older exporter when its start tokens are a
		// FUNCTION keyword, an identifier and a dot.
		return TokenStreamUtils.hasTypes(oldFunctionTokens,
				ETokenType.FUNCTION, ETokenType.IDENTIFIER, ETokenType.DOT);
	}

	/** Compares the {@link MatchRegion#getContentHash} of the region with the one of its match. */
	private static boolean isChangedRegionHash(MatchRegion region) {
		return !region.getContentHash().equals(region.getMatch().getContentHash());
	}
}
