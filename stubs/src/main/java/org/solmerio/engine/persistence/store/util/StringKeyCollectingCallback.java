// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.StringKeyCollectingCallback (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.lib.commons.string.StringUtils;

/** Collects the keys of a scan, as strings, into a list. */
public class StringKeyCollectingCallback implements IKeyValueCallback {

	/** The list the keys are added to. */
	private final List<String> keys;

	/** Creates the callback adding to the list. */
	public StringKeyCollectingCallback(List<String> keys) {
		this.keys = keys;
	}

	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		keys.add(StringUtils.bytesToString(key));
	}
}
