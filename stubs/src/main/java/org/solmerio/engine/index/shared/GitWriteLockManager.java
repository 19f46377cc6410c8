// Stand-in for the host engine's org.solmerio.engine.index.shared.GitWriteLockManager (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** Serializes the writes to local Git directories within this process. */
public class GitWriteLockManager {

	/** The locks by absolute directory path. */
	private static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();

	/** Locks the directory for writing and returns the held lock; the caller unlocks it. */
	public static Lock lockGitDirectoryForWriting(File directory) {
		Lock lock = LOCKS.computeIfAbsent(directory.getAbsoluteFile().toPath().normalize().toString(),
				path -> new ReentrantLock());
		lock.lock();
		return lock;
	}
}
