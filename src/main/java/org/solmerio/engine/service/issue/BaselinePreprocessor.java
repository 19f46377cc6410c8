/*
 * Rewrites a query's token list so that the baseline keyword and the baseline name after it become
 * one date literal. getKeyword hands the keyword to the base class, which calls insertReplacement.
 * That method resolves the name through getBaseline against the project's baseline index and
 * appends the baseline's timestamp as a year-month-day literal. An unknown name stops parsing with
 * a QueryParsingException.
 */
package org.solmerio.engine.service.issue;

import java.util.List;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Replaces keywords pointing to baselines by actual snapshot timestamps
 * evaluating them to.
 */
public class BaselinePreprocessor extends ReplacePreprocessorBase {

	private static final String BASELINE_KEYWORD = "baseline";

	private final SchemaAwareStorageSystem projectStorageSystem;

	/**
	 * Returns a new {@link BaselinePreprocessor} instance.
	 * 
	 * @param projectStorageSystem
	 *            project-based storage system the preprocessor has access to.
	 */
	public BaselinePreprocessor(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected String getKeyword() {
		return BASELINE_KEYWORD;
	}

	@Override
	protected int insertReplacement(int index, List<QueryToken> originalTokens,
			List<QueryToken> result) throws QueryParsingException,
			StorageException {
		// The name is read from the token right after the keyword, so index + 1 must lie within
		// originalTokens.
		String baselineName = extractParameterName(originalTokens, index + 1);
		BaselineInfo baseline = getBaseline(baselineName);

		// getBaseline yields null for names missing from the index, and those are rejected here
		// with the full token list for context.
		if (baseline == null) {
			throw new QueryParsingException(
					"Baseline \"" + baselineName + "\" is not defined.",
					originalTokens);
		}

		// Only the date part of the timestamp is kept, and the literal takes the keyword's
		// position so later errors point back to it.
		result.add(new QueryToken(EQueryTokenType.LITERAL, DateUtils
				.formatTimestampToDateYYYYMMDD(baseline.getTimestamp()),
				originalTokens.get(index).getPosition()));
		return 3;
	}

	/** Returns the baseline with the given name (or null). */
	private BaselineInfo getBaseline(String baseline) throws StorageException {
		// The index is opened afresh on each lookup, so every keyword occurrence reads from the
		// storage system.
		BaselineIndex baselineIndex = projectStorageSystem
				.openProjectIndex(BaselineIndex.class, null);
		return baselineIndex.getValue(baseline);
	}

}
