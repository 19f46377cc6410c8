// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Callback of a store scan whose handling may throw a {@link StorageException}: the first exception is kept (and later
 * entries are skipped) until {@link #throwCaughtException()} throws it after the scan.
 */
public abstract class ExceptionHandlingKeyValueCallbackBase implements IKeyValueCallback {

	/** The first exception thrown by {@link #callbackWithException(byte[], byte[])}. */
	private volatile StorageException caughtException;

	@Override
	public void callback(byte[] key, byte[] value) {
		if (caughtException != null) {
			return;
		}
		try {
			callbackWithException(key, value);
		} catch (StorageException e) {
			synchronized (this) {
				if (caughtException == null) {
					caughtException = e;
				}
			}
		}
	}

	/** Handles one entry of the scan. */
	protected abstract void callbackWithException(byte[] key, byte[] value) throws StorageException;

	/** Throws the first exception thrown while handling the entries, if any. */
	public void throwCaughtException() throws StorageException {
		if (caughtException != null) {
			throw caughtException;
		}
	}
}
