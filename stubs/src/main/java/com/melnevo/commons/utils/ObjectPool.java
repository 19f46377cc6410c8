// Stand-in for the host engine's com.melnevo.commons.utils.ObjectPool (not part of this program): only the members this program calls.
package com.melnevo.commons.utils;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/** A pool of objects, so that equal objects share one instance (weakly held). */
public class ObjectPool<T> {

	/** The pooled objects. */
	private final Interner<T> pool = Interners.newWeakInterner();

	/** Returns the pooled instance equal to the object. */
	public T intern(T object) {
		return pool.intern(object);
	}
}
