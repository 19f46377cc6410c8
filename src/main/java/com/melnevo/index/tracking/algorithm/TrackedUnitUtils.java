package com.melnevo.index.tracking.algorithm;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;

/** Helpers for the units of elements. */
public class TrackedUnitUtils {

	/** Returns the units of the element: its tokens without comments. */
	public static List<TrackedUnit> splitElementIntoUnits(TokenElementInfo element) {
		List<TrackedUnit> units = new ArrayList<>();
		for (IToken token : element.getTokens()) {
			// Comments are dropped, so an edit that only touches comments leaves the units
			// unchanged.
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				// The end offset is inclusive: "foo" at offset 10 ends at 12.
				units.add(new TrackedUnit(token.getText(), token.getOffset(),
						token.getOffset() + token.getText().length() - 1));
			}
		}
		return units;
	}

	/** Appends the texts of the units (each followed by a blank), with their start offsets if requested. */
	public static void appendUnits(List<TrackedUnit> units, StringBuilder builder, boolean withOffsets) {
		for (TrackedUnit unit : units) {
			builder.append(unit.getText());
			if (withOffsets) {
				builder.append('@').append(unit.getStartOffset());
			}
			// Every unit, the last included, is followed by a blank, so non-empty output always
			// ends with one.
			builder.append(' ');
		}
	}
}
