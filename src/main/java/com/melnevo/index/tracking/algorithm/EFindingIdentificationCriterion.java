package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.Pair;

/**
 * The characteristics by which a finding is recognized again (e.g. after it was fixed and reintroduced, or on another
 * branch). Each criterion gives a value for a finding (or none); findings sharing several criterion values are taken
 * as the same finding.
 */
public enum EFindingIdentificationCriterion {

	/** The type and the normalized message. */
	TYPE_AND_MESSAGE((finding, element) -> Optional.of(message(finding))),

	/** The path and the type. */
	PATH_AND_TYPE((finding, element) -> Optional.of(finding.getLocation().getUniformPath() + "|" + finding.getTypeId())),

	/** The path, the type and the normalized message. */
	PATH_AND_MESSAGE((finding, element) -> Optional.of(finding.getLocation().getUniformPath() + "|" + message(finding))),

	/** The type and the content (units) of the finding's region. */
	CONTENT((finding, element) -> getStartAndEndIndex(finding, element)
			.map(range -> finding.getTypeId() + "|" + text(element.getUnits(), range.getFirst(), range.getSecond()))),

	/** The type and the units before the finding's region. */
	CONTEXT_BEFORE((finding, element) -> getStartAndEndIndex(finding, element).map(range -> finding.getTypeId() + "|"
			+ text(element.getUnits(), range.getFirst() - EFindingIdentificationCriterion.CONTEXT_SIZE, range.getFirst()))),

	/** The type and the units after the finding's region. */
	CONTEXT_AFTER((finding, element) -> getStartAndEndIndex(finding, element).map(range -> finding.getTypeId() + "|"
			+ text(element.getUnits(), range.getSecond(), range.getSecond() + EFindingIdentificationCriterion.CONTEXT_SIZE)));

	/** The number of criteria. */
	public static final int SIZE = values().length;

	/** The number of units before or after a finding's region taken as its context. */
	private static final int CONTEXT_SIZE = 10;

	/** Calculates the value of the criterion. */
	private final BiFunction<TrackedFinding, TrackedElement, Optional<String>> calculator;

	EFindingIdentificationCriterion(BiFunction<TrackedFinding, TrackedElement, Optional<String>> calculator) {
		this.calculator = calculator;
	}

	/** Returns the value of the criterion for the finding in its element, if the criterion applies. */
	public Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element) {
		return calculator.apply(finding, element);
	}

	/** Returns the prefix of the keys of this criterion (see {@link #extractCriterion(byte[])}). */
	public byte[] getKeyPrefix() {
		// The prefix is the ordinal, so reordering or inserting constants makes stored keys decode
		// to a different criterion.
		return new byte[] { (byte) ordinal() };
	}

	/** Returns the criterion of a key that starts with the prefix of a criterion. */
	public static EFindingIdentificationCriterion extractCriterion(byte[] key) {
		// Valid only for keys built with getKeyPrefix; the first byte is read as an ordinal.
		return values()[key[0]];
	}

	/**
	 * Returns the index of the first unit of the element in the finding's text region and the index after its last
	 * unit; nothing for findings without text region or whose region contains no unit.
	 */
	public static Optional<Pair<Integer, Integer>> getStartAndEndIndex(TrackedFinding finding, TrackedElement element) {
		if (!(finding.getLocation() instanceof TextRegionLocation)) {
			return Optional.empty();
		}
		TextRegionLocation location = (TextRegionLocation) finding.getLocation();
		List<TrackedUnit> units = element.getUnits();
		int start = 0;
		// Start is the first unit ending at or after the region start, and end is the first later
		// unit starting after the region end. Example: units at 0–3, 5–8 and 10–12 with region
		// 6–10 give (1, 3).
		while (start < units.size() && units.get(start).getEndOffset() < location.getRawStartOffset()) {
			start++;
		}
		int end = start;
		while (end < units.size() && units.get(end).getStartOffset() <= location.getRawEndOffset()) {
			end++;
		}
		// Equal indexes mean no unit overlaps the region.
		if (start >= end) {
			return Optional.empty();
		}
		return Optional.of(new Pair<>(start, end));
	}

	/** Returns the type and the normalized message of the finding. */
	private static String message(TrackedFinding finding) {
		return finding.getTypeId() + "|" + FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}

	/** Returns the texts of the units in the index range (clamped to the units). */
	private static String text(List<TrackedUnit> units, int start, int end) {
		StringBuilder builder = new StringBuilder();
		// Clamping lets context near either end of the element hold fewer than CONTEXT_SIZE units;
		// for example, range start 3 gives units 0 to 3 as context before.
		TrackedUnitUtils.appendUnits(units.subList(Math.max(0, start), Math.min(end, units.size())), builder, false);
		return builder.toString();
	}
}
