package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.cqse.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Helpers of the taint analysis. */
public class TaintAnalysisUtils {

	/** The system property that turns on detailed (debug) logging of the taint analysis. */
	private static final String DETAILED_LOGGING_PROPERTY = "TaintAnalysis.DETAILED_LOGGING";

	private TaintAnalysisUtils() {
		// static helpers only
	}

	/** Returns whether detailed logging is on (system property {@value #DETAILED_LOGGING_PROPERTY} is "true"). */
	public static boolean detailedTaintAnalysisLoggingEnabled() {
		// Boolean.getBoolean is true only when the property equals "true" ignoring case; an unset
		// property gives false.
		return Boolean.getBoolean(DETAILED_LOGGING_PROPERTY);
	}

	/** Returns the location of the (non-empty) tokens in the element's unfiltered text. */
	public static TextRegionLocation createLocationForTokens(List<IToken> tokens, TokenElementInfo element,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		CCSMAssert.isFalse(tokens.isEmpty(), "A location needs at least one token.");
		IToken last = CollectionUtils.getLast(tokens);
		// Token offsets are in the filtered text, so both ends are mapped back to the unfiltered
		// text before the lines are looked up.
		int rawStart = offsetTransformer.getUnfilteredOffset(tokens.get(0).getOffset());
		// The end offset is inclusive: the last character of the last token. An empty token still
		// counts as one character, so the end never falls before its start. Example: a token at 10
		// with text "abc" ends at 12; an empty token at 10 ends at 10.
		int rawEnd = offsetTransformer.getUnfilteredOffset(last.getOffset() + Math.max(last.getText().length(), 1) - 1);
		return new TextRegionLocation(element.getUniformPath(), rawStart, rawEnd,
				rawLineOffsetConverter.getLine(rawStart), rawLineOffsetConverter.getLine(rawEnd));
	}
}
