// Stand-in for the host engine's org.solmerio.engine.index.resource.TokenElementIndexCache (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Keeps the token elements read from a {@link TokenElementIndex}: some are loaded up front, the others on demand. */
public class TokenElementIndexCache {

	/** The index the elements are read from. */
	private final TokenElementIndex index;

	/** The elements read so far, by uniform path ({@code null} for paths without element). */
	private final Map<String, TokenElementInfo> elements = new HashMap<>();

	/** Creates the cache and loads the elements of the given paths. */
	public TokenElementIndexCache(TokenElementIndex index, List<UniformPath> preloadPaths) throws StorageException {
		this.index = index;
		List<String> paths = new ArrayList<>(UniformPathCompatibilityUtil.asUniformPathStringSet(preloadPaths));
		List<TokenElementInfo> values = index.getValues(paths);
		for (int i = 0; i < paths.size(); i++) {
			elements.put(paths.get(i), values.get(i));
		}
	}

	/** Returns the elements of the uniform paths ({@code null} where the index has none), in order. */
	public List<TokenElementInfo> getValues(List<String> uniformPaths) throws StorageException {
		List<TokenElementInfo> values = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			values.add(getValue(uniformPath));
		}
		return values;
	}

	/** Returns the element of the uniform path, or {@code null} if the index has none. */
	public TokenElementInfo getValue(String uniformPath) throws StorageException {
		if (!elements.containsKey(uniformPath)) {
			elements.put(uniformPath, index.getValue(uniformPath));
		}
		return elements.get(uniformPath);
	}

	/** Returns the element of the uniform path, or {@code null} if the index has none. */
	public TokenElementInfo getTokenElementInfo(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}
}
