package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * A class for doing minHashing of {@link TrackedFinding}s in order to
 * efficiently compute similarity.
 */
public class TrackedFindingMinHasher {

	/**
	 * Seed to the random number generator.
	 */
	private static final int SEED = 7919;

	/**
	 * Number of integer hash functions, i.e. the number of values in a signature.
	 */
	private static final int SIGNATURE_SIZE = 200;

	/**
	 * Surrounding context (symmetrically) that is included into the hashed content.
	 */
	private static final int HASH_CONTENT_SIZE = 30;

	/** Coefficients for the hash functions. */
	private static final int[][] HASH_COEFFICIENTS = new int[SIGNATURE_SIZE][2];
	static {
		// A fixed seed gives the same coefficients in every run, which stored signatures depend on
		// to stay comparable over time.
		Random random = new Random(SEED);
		for (int i = 0; i < SIGNATURE_SIZE; i++) {
			HASH_COEFFICIENTS[i][0] = random.nextInt();
			HASH_COEFFICIENTS[i][1] = random.nextInt();
		}
	}

	/**
	 * Computes the MinHash signature of the finding using the corresponding
	 * element. Returns <code>null</code> if the similarity hash cannot be
	 * computed.
	 */
	public static byte[] hashEncode(TrackedElement element, TrackedFinding finding) {
		List<TrackedUnit> relevantUnits;
		if (finding.getLocation() instanceof TextRegionLocation) {
			Optional<Pair<Integer, Integer>> startAndEndIndex = EFindingIdentificationCriterion
					.getStartAndEndIndex(finding, element);
			if (startAndEndIndex.isEmpty()) {
				return null;
			}
			// The window extends HASH_CONTENT_SIZE units to each side of the finding; for indexes
			// 100 to 105 it covers units 70 to 135, clamped to the list bounds.
			relevantUnits = selectUnits(startAndEndIndex.get().getFirst() - HASH_CONTENT_SIZE,
					startAndEndIndex.get().getSecond() + HASH_CONTENT_SIZE, element.getUnits());
		} else {
			relevantUnits = element.getUnits();
		}
		return calculateMinHash(relevantUnits);
	}

	/**
	 * Estimate the similarity of two findings by comparing their min hashes.
	 */
	public static double getSimilarity(byte[] hash1, byte[] hash2) {
		double similarity = 0;
		for (int i = 0; i < SIGNATURE_SIZE; i++) {
			// Each signature value takes four bytes, so value i starts at byte i * 4; both arrays
			// must hold at least SIGNATURE_SIZE * 4 bytes.
			int offset = i * 4;
			if (isSingleHashValueEqual(hash1, hash2, offset)) {
				similarity++;
			}
		}
		// The result is the fraction of equal values, between 0 and 1; 150 equal values out of 200
		// give 0.75.
		return similarity / SIGNATURE_SIZE;
	}

	private static boolean isSingleHashValueEqual(byte[] hash1, byte[] hash2, int offset) {
		return hash1[offset] == hash2[offset] && hash1[offset + 1] == hash2[offset + 1]
				&& hash1[offset + 2] == hash2[offset + 2] && hash1[offset + 3] == hash2[offset + 3];
	}

	/**
	 * Returns the units in the given index range, clamped to the bounds of the
	 * unit list.
	 */
	private static List<TrackedUnit> selectUnits(int inclusiveStart, int exclusiveEnd, List<TrackedUnit> units) {
		inclusiveStart = Math.max(0, inclusiveStart);
		exclusiveEnd = Math.min(exclusiveEnd, units.size());
		// A window lying wholly outside the list is empty after clamping, and subList would reject
		// a start past the end.
		if (inclusiveStart >= exclusiveEnd) {
			return new ArrayList<>();
		}
		return units.subList(inclusiveStart, exclusiveEnd);
	}

	/**
	 * Calculate the minHash of the given list of units and return it as a byte
	 * array.
	 */
	static byte[] calculateMinHash(List<TrackedUnit> relevantUnits) {
		// Only distinct unit hash codes count, so repeated units do not change the signature.
		Set<Integer> unitHashCodeSet = new HashSet<>();
		for (TrackedUnit relevantUnit : relevantUnits) {
			unitHashCodeSet.add(relevantUnit.hashCode());
		}

		List<Integer> unitHashCodeList = new ArrayList<>(unitHashCodeSet);

		int[] signature = calculateSignature(unitHashCodeList);
		// The array length follows signature.length, which is always SIGNATURE_SIZE, so it is 800
		// bytes.
		byte[] result = new byte[signature.length * 4];
		for (int i = 0; i < SIGNATURE_SIZE; i++) {
			ByteArrayUtils.putIntIntoByteArray(result, i * 4, signature[i]);
		}
		return result;
	}

	private static int[] calculateSignature(List<Integer> unitHashCodes) {
		int[] signature = new int[SIGNATURE_SIZE];
		for (int i = 0; i < SIGNATURE_SIZE; i++) {
			// Starting at the maximum lets any hash replace it; with no units every value stays
			// Integer.MAX_VALUE, so all empty inputs get the same signature.
			signature[i] = Integer.MAX_VALUE;
		}
		for (int unitHashCode : unitHashCodes) {
			for (int i = 0; i < SIGNATURE_SIZE; i++) {
				signature[i] = Math.min(signature[i], hashSingleUnit(i, unitHashCode));
			}
		}
		return signature;
	}

	private static int hashSingleUnit(int hashIndex, int unit) {
		// The multiply and add overflow silently in int arithmetic, which is the intended
		// wrap-around hashing, so values may be negative.
		return (unit * HASH_COEFFICIENTS[hashIndex][0] + HASH_COEFFICIENTS[hashIndex][1]);
	}
}
