package com.melnevo.index.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keeps the {@link InvertedCodeSearchIndex} (tokens by their lower-case text) up to date with the changes of the
 * {@link CodeSearchIndex} (tokens by source): the tokens the changed sources had before (the inverted index keeps a
 * copy of them) are removed from the inverted entries, their current tokens are added.
 */
public class CodeSearchIndexInverter extends AnalysisStepBase {

	/** The changed sources of the code search index. */
	@DeltaSource(value = CodeSearchIndex.class, indexName = CodeSearchIndex.INDEX_NAME)
	private KeyDelta codeSearchDelta;

	/** The tokens by source. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = CodeSearchIndex.INDEX_NAME)
	private CodeSearchIndex codeSearchIndex;

	/** The tokens by text. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = InvertedCodeSearchIndex.INDEX_NAME)
	private InvertedCodeSearchIndex invertedCodeSearchIndex;

	@Override
	public void execute() throws StorageException {
		Set<SearchSource> changedSources = new HashSet<>();
		for (String key : codeSearchDelta.getAllKeysAsStrings()) {
			changedSources.add(SearchSource.fromKey(key));
		}
		if (changedSources.isEmpty()) {
			return;
		}

		// Read the previous tokens from the inverted index's own copy, because the code search
		// index already holds the new state. This must happen before updateOldTokens below
		// overwrites that copy.
		List<SearchToken> oldTokens = invertedCodeSearchIndex.getOldTokensBySource(changedSources);
		List<SearchToken> newTokens = getCurrentTokens(codeSearchDelta.getAddedOrChangedKeysAsStrings());

		// The texts are kept in insertion order so that they can be paired by index with the lists
		// from getTokensByText.
		Map<String, List<SearchToken>> newTokensByText = new LinkedHashMap<>();
		for (SearchToken token : oldTokens) {
			// Texts of old tokens get an empty list so that their entries are still rewritten when
			// no new token has that text. Without this, stale tokens of changed or deleted sources
			// would stay in the index.
			newTokensByText.computeIfAbsent(token.getText().toLowerCase(Locale.ROOT), text -> new ArrayList<>());
		}
		for (SearchToken token : newTokens) {
			newTokensByText.computeIfAbsent(token.getText().toLowerCase(Locale.ROOT), text -> new ArrayList<>())
					.add(token);
		}

		List<String> texts = new ArrayList<>(newTokensByText.keySet());
		List<List<SearchToken>> currentTokenLists = invertedCodeSearchIndex.getTokensByText(texts);
		List<List<SearchToken>> updatedTokenLists = new ArrayList<>(texts.size());
		for (int i = 0; i < texts.size(); i++) {
			// Drop every token of a changed source, including deleted sources, and then add the
			// current ones. The tokens of unchanged sources are kept.
			List<SearchToken> tokens = CollectionUtils.filter(currentTokenLists.get(i),
					token -> !changedSources.contains(token.getSource()));
			tokens.addAll(newTokensByText.get(texts.get(i)));
			updatedTokenLists.add(tokens);
		}
		invertedCodeSearchIndex.updateInvertedTokens(texts, updatedTokenLists);
		// This runs last, so that the old-token copy describes the state before this run until the
		// inverted entries are written.
		invertedCodeSearchIndex.updateOldTokens(codeSearchIndex, codeSearchDelta);
	}

	/** Returns the current tokens of the sources with the keys. */
	private List<SearchToken> getCurrentTokens(List<String> sourceKeys) throws StorageException {
		List<byte[]> values = codeSearchIndex.getRawData(CollectionUtils.map(sourceKeys, StringUtils::stringToBytes));
		List<SearchToken> tokens = new ArrayList<>();
		for (int i = 0; i < sourceKeys.size(); i++) {
			// values.get(i) belongs to sourceKeys.get(i), because getRawData answers in key order.
			tokens.addAll(CodeSearchIndex.deserializeTokens(values.get(i), SearchSource.fromKey(sourceKeys.get(i))));
		}
		return tokens;
	}
}
