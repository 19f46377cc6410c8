// Stand-in for the host engine's org.solmerio.engine.persistence.index.IMountableStorageIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import java.util.concurrent.locks.Lock;

/** An index whose store can be mounted into other projects; writers then lock the store across projects. */
public interface IMountableStorageIndex {

	/** Returns the lock for the given name on the store of the index. */
	Lock obtainStoreLock(String suffix);
}
