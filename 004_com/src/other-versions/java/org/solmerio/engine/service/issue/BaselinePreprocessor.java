/*
 * Turns a `baseline(<name>)` call inside a tokenized query into a date literal. The base class
 * finds the keyword and calls `insertReplacement` with the keyword's offset. That method reads the
 * baseline name, looks it up in the project's baseline index and appends one literal token holding
 * that baseline's timestamp as an ISO local date. An unknown name stops parsing with a
 * `QueryParsingException`.
 */
package org.solmerio.engine.service.issue;

import java.time.format.DateTimeFormatter;
import java.util.List;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** A {@link ReplacePreprocessorBase} to replace baseline functions with actual dates. */
public class BaselinePreprocessor extends ReplacePreprocessorBase {
	/**
	 * Keyword handed to the base class through `getKeyword` to mark where a baseline call starts.
	 */
	private static final String BASELINE_KEYWORD = "baseline";

	/**
	 * Storage system from which the baseline index is opened on each lookup.
	 */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor */
	public BaselinePreprocessor(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected String getKeyword() {
		return BASELINE_KEYWORD;
	}

	/** Replaces a baseline function with an actual date. */
	@Override
	protected int insertReplacement(int offset, List<QueryToken> queryTokenList,
			List<QueryToken> result) throws QueryParsingException, StorageException {
		// The name is read starting at the token after the keyword.
		String baselineName = extractParameterName(queryTokenList, offset + 1);
		BaselineInfo baseline = getBaseline(baselineName);
		// A baseline name with no index entry fails the whole query instead of leaving the call
		// unreplaced.
		if (baseline == null) {
			throw new QueryParsingException("Baseline \"" + baselineName + "\" is not defined.",
					queryTokenList);
		}

		// The literal carries the keyword token's position, so later errors about the literal
		// point at the original call.
		result.add(new QueryToken(EQueryTokenType.LITERAL,
				DateTimeUtils.formatTimestamp(baseline.getTimestamp(), DateTimeFormatter.ISO_LOCAL_DATE),
				queryTokenList.get(offset).getPosition()));

		return 3; // baseline ( <baselineName> )
	}

	private BaselineInfo getBaseline(String baseline) throws StorageException {
		// The index is opened again on every lookup, with a null history access option.
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		return baselineIndex.getValue(baseline);
	}
}
