package com.melnevo.index.testimpact;

import com.melnevo.commons.utils.ObjectPool;

/**
 * Pool of {@link MethodId}s to ensure that only one instance of each id is
 * used.
 */
public class MethodIdPool {

	/** The internal object pool. */
	private static final ObjectPool<MethodId> POOL = new ObjectPool<>();

	/**
	 * Returns a {@link MethodId} object for the given class uniform path and id.
	 * Always returns the same instance.
	 */
	public static MethodId getOrCreate(String uniformPath, int id) {
		// Equal ids return the same instance, so identity comparison and memory sharing work
		// across all callers.
		return POOL.intern(new MethodId(uniformPath, id));
	}

}
