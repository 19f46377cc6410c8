package com.melnevo.index.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Code Index to support searching the Melnevo data. */
@Index(name = InvertedCodeSearchIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class InvertedCodeSearchIndex extends IndexBase implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "code-search-inverted";

	/** The prefix byte used to store old data. */
	private static final byte[] OLD_DATA_PREFIX = { 'o', };

	/** The prefix byte used to store inverted data. */
	private static final byte[] INVERTED_DATA_PREFIX = { 'i', };

	public InvertedCodeSearchIndex(IStore store) {
		super(store);
	}

	/** Returns the old tokens stored for the given sources. */
	public List<SearchToken> getOldTokensBySource(Collection<SearchSource> sources) throws StorageException {
		// Reads only entries under the 'o' prefix, i.e. the copies written by updateOldTokens.
		return CodeSearchIndex.getTokensBySource(sources, store, OLD_DATA_PREFIX);
	}

	/**
	 * Remove all old tokens from the given code search delta and store updated ones.
	 * 
	 * @param codeSearchIndex
	 *            {@link CodeSearchIndex}
	 * @param codeSearchDelta
	 *            {@link KeyDelta}
	 */
	public void updateOldTokens(CodeSearchIndex codeSearchIndex, KeyDelta codeSearchDelta) throws StorageException {
		// Copies of sources deleted from the code search index are dropped as well.
		if (!codeSearchDelta.getDeletedKeys().isEmpty()) {
			store.remove(CollectionUtils.map(codeSearchDelta.getDeletedKeys(),
					key -> ByteArrayUtils.concat(OLD_DATA_PREFIX, key.getBytes())));
		}

		if (!codeSearchDelta.getAddedOrChangedKeys().isEmpty()) {
			List<byte[]> rawKeys = CollectionUtils.map(codeSearchDelta.getAddedOrChangedKeys(),
					key -> key.getBytes());
			// rawData lines up with rawKeys by position, which the zip below relies on.
			List<byte[]> rawData = codeSearchIndex.getRawData(rawKeys);

			store.put(PairList.zip(CollectionUtils.map(rawKeys, key -> ByteArrayUtils.concat(OLD_DATA_PREFIX, key)),
					rawData));
		}
	}

	/** Returns the tokens for the given texts from the inverted index (texts are converted to lower case). */
	public List<List<SearchToken>> getTokensByText(List<String> tokenTexts) throws StorageException {
		// Lookups lower-case the text while updates store it as given, so stored token texts must
		// already be lower case to be found here.
		List<byte[]> values = store.get(CollectionUtils.map(tokenTexts, text -> makeInvertedDataKey(text.toLowerCase())));

		return CollectionUtils.map(values, value -> CodeSearchIndex.deserializeTokens(value, null));
	}

	/** Updates the inverted tokens according to the filtered deletes and additions. */
	public void updateInvertedTokens(List<String> tokenTexts, List<List<SearchToken>> tokenLists)
			throws StorageException {
		// tokenTexts and tokenLists are parallel: entry i of one belongs to entry i of the other.
		CCSMAssert.isTrue(tokenTexts.size() == tokenLists.size(), "Both input list must have same number of elements!");

		List<byte[]> keysToRemove = new ArrayList<>();
		PairList<byte[], byte[]> keysValues = new PairList<>();

		for (int i = 0; i < tokenTexts.size(); ++i) {
			byte[] key = makeInvertedDataKey(tokenTexts.get(i));
			// A null or empty list deletes the key instead of storing an empty value.
			if (CollectionUtils.isNullOrEmpty(tokenLists.get(i))) {
				keysToRemove.add(key);
			} else {
				keysValues.add(key, CodeSearchIndex.serializeTokens(tokenLists.get(i), false));
			}
		}

		// Store calls are skipped when there is nothing to remove or put.
		if (!keysToRemove.isEmpty()) {
			store.remove(keysToRemove);
		}
		if (!keysValues.isEmpty()) {
			store.put(keysValues);
		}
	}

	/** Creates the data key for given token text. */
	private static byte[] makeInvertedDataKey(String tokenText) {
		// The 'i' prefix keeps inverted entries apart from the 'o' copies in the same store.
		return ByteArrayUtils.concat(INVERTED_DATA_PREFIX, StringUtils.stringToBytes(tokenText));
	}

	/** Returns a list of search tokens, whose text starts with the given prefix. */
	public List<SearchToken> getTokensByPrefix(String prefix, int maxResults) throws StorageException {
		// The prefix is not lower-cased here; maxResults of zero or below means no limit.
		List<byte[]> keys = StorageUtils.listKeysStartingWith(makeInvertedDataKey(prefix), store);
		if (maxResults > 0 && keys.size() > maxResults) {
			keys = keys.subList(0, maxResults);
		}

		List<byte[]> values = store.get(keys);

		// Only the first token stored under each matching key is returned, so the result holds one
		// token per distinct text.
		return CollectionUtils.map(values, value -> CodeSearchIndex.deserializeTokens(value, null).get(0));
	}
}
