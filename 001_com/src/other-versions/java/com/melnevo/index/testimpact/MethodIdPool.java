package com.melnevo.index.testimpact;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Ensures that only one {@link MethodId} instance exists per {@link MethodId#getUniformPath()}
 * {@link MethodId#getId()} combination and thereby reduces the amount of objects that are created while reading the
 * index.
 */
public class MethodIdPool {
	/**
	 * Weak keys and values let unused ids be collected; the synchronized wrapper allows use from
	 * several threads.
	 */
	private static final Map<MethodId, WeakReference<MethodId>> METHOD_ID_POOL =
			Collections.synchronizedMap(new WeakHashMap<>(100_000));

	public static MethodId getOrCreate(String uniformPath, long id) {
		// Built first only to serve as the lookup key, since MethodId equality is by path and id.
		MethodId methodId = new MethodId(uniformPath, id);
		WeakReference<MethodId> cached = METHOD_ID_POOL.get(methodId);
		if (cached != null) {
			MethodId value = cached.get();
			// The reference may have been cleared by collection, in which case the new instance
			// replaces it.
			if (value != null) {
				return value;
			}
		}
		METHOD_ID_POOL.put(methodId, new WeakReference<>(methodId));
		return methodId;
	}

}
