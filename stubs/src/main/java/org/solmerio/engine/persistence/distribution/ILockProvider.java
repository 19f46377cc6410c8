// Stand-in for the host engine's org.solmerio.engine.persistence.distribution.ILockProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.distribution;

import java.util.concurrent.locks.Lock;

/** Provides locks shared by all jobs of the instance, by name. */
public interface ILockProvider {

	/** Returns the (unlocked) lock of the name; the same name gives the same lock. */
	Lock obtainLock(String lockName);
}
