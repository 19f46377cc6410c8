package com.melnevo.index.search;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the search tokens per {@link SearchSource}: the key is the source's key, the value all tokens of that source
 * (serialized without their source).
 */
@Index(name = CodeSearchIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class CodeSearchIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "code-search";

	public CodeSearchIndex(IStore store) {
		super(store);
	}

	/** Stores the given tokens, replacing all tokens stored before for their sources. */
	public void storeTokens(List<SearchToken> tokens) throws StorageException {
		// Grouping keeps the first-seen order of sources, and each source's tokens become one
		// value. Storing therefore replaces all earlier tokens of that source, while sources not
		// in the list stay untouched. An empty list puts nothing.
		Map<SearchSource, List<SearchToken>> tokensBySource = new LinkedHashMap<>();
		for (SearchToken token : tokens) {
			tokensBySource.computeIfAbsent(token.getSource(), source -> new ArrayList<>()).add(token);
		}
		PairList<byte[], byte[]> keysValues = new PairList<>(tokensBySource.size());
		tokensBySource.forEach((source, sourceTokens) -> keysValues
				.add(StringUtils.stringToBytes(source.toKey()), serializeTokens(sourceTokens, true)));
		store.put(keysValues);
	}

	/** Removes all tokens of the sources of the given type and ids. */
	public void removeSources(ESearchTokenSourceType type, List<String> sourceIds) throws StorageException {
		// Keys are built as in storeTokens, so a type and id remove exactly what storeTokens wrote
		// for that source.
		store.remove(CollectionUtils.map(sourceIds,
				sourceId -> StringUtils.stringToBytes(new SearchSource(type, sourceId).toKey())));
	}

	/** Returns the stored (serialized) values for the given raw keys, {@code null} where a key has none. */
	public List<byte[]> getRawData(List<byte[]> rawKeys) throws StorageException {
		return store.get(rawKeys);
	}

	/**
	 * Returns the tokens of the given sources from a store whose keys are the sources' keys preceded by the given
	 * prefix.
	 */
	public static List<SearchToken> getTokensBySource(Collection<SearchSource> sources, IStore store, byte[] keyPrefix)
			throws StorageException {
		// Copied to a list so that the i-th returned value belongs to the i-th source.
		List<SearchSource> sourceList = new ArrayList<>(sources);
		List<byte[]> values = store.get(CollectionUtils.map(sourceList,
				source -> ByteArrayUtils.concat(keyPrefix, StringUtils.stringToBytes(source.toKey()))));
		List<SearchToken> result = new ArrayList<>();
		for (int i = 0; i < sourceList.size(); i++) {
			if (values.get(i) != null) {
				result.addAll(deserializeTokens(values.get(i), sourceList.get(i)));
			}
		}
		return result;
	}

	/**
	 * Serializes the tokens. If {@code omitSource} is set, their sources are not written (all tokens must then have the
	 * same source, which is given again to {@link #deserializeTokens(byte[], SearchSource)}).
	 */
	public static byte[] serializeTokens(List<SearchToken> tokens, boolean omitSource) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			// Layout: an int count, then per token the UTF text, an int offset, one byte of
			// significance and, unless omitted, the UTF source key. One token "foo" at offset 3
			// without source takes 4 + 5 + 4 + 1 = 14 bytes.
			out.writeInt(tokens.size());
			for (SearchToken token : tokens) {
				// writeUTF throws an IOException for text over 65535 encoded bytes, which surfaces
				// here as UncheckedIOException.
				out.writeUTF(token.getText());
				out.writeInt(token.getOffset());
				out.writeByte(token.getSignificance());
				if (!omitSource) {
					out.writeUTF(token.getSource().toKey());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Deserializes tokens written by {@link #serializeTokens(List, boolean)}. If a source is given, the tokens were
	 * written without source and get this one; if it is {@code null}, each token's source is read. Returns an empty
	 * list for {@code null}.
	 */
	public static List<SearchToken> deserializeTokens(byte[] data, SearchSource source) {
		List<SearchToken> tokens = new ArrayList<>();
		if (data == null) {
			return tokens;
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			// Reads must follow the write order exactly, and whether a source is given must match
			// how the data was written.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String text = in.readUTF();
				int offset = in.readInt();
				byte significance = in.readByte();
				SearchSource tokenSource = source;
				if (tokenSource == null) {
					tokenSource = SearchSource.fromKey(in.readUTF());
				}
				tokens.add(new SearchToken(text, tokenSource, offset, significance));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return tokens;
	}
}
