// Stand-in for the host engine's org.solmerio.lib.commons.serialization.SerializedEntityBase (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization;

/** An entity of a Java serialization stream (class description, object, string, enum, array or block data). */
public abstract class SerializedEntityBase {

	/** The handle of the entity in its pool. */
	private final int handle;

	/** The pool of the entity. */
	private final SerializedEntityPool pool;

	/** Creates the entity and adds it to the pool under a new handle. */
	protected SerializedEntityBase(SerializedEntityPool pool) {
		this.pool = pool;
		this.handle = pool.add(this);
	}

	/** Returns the pool of the entity. */
	public SerializedEntityPool getPool() {
		return pool;
	}

	/** Returns the handle of the entity in its pool. */
	public int getHandle() {
		return handle;
	}
}
