// Stand-in for the host engine's org.solmerio.engine.index.system_info.SystemInfoFragmentBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.system_info;

import java.io.Serializable;
import java.util.List;

/** A part of the system information: a caption and entries; it is valid for a given time after it was created. */
public abstract class SystemInfoFragmentBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The time after which the fragment must be collected anew, in ms. */
	private final long updateIntervalMillis;

	/** When the fragment was created. */
	private final long creationTimestamp = System.currentTimeMillis();

	/** Constructor. */
	protected SystemInfoFragmentBase(long updateIntervalMillis) {
		this.updateIntervalMillis = updateIntervalMillis;
	}

	/** Returns whether the fragment is still valid (its update interval has not passed yet). */
	public boolean isValid() {
		return System.currentTimeMillis() - creationTimestamp < updateIntervalMillis;
	}

	/** Returns when the fragment was created (ms since the epoch). */
	public long getCreatedAt() {
		return creationTimestamp;
	}

	/** Returns the caption of the fragment. */
	public abstract String getFragmentCaption();

	/** Returns where the fragment is shown among the others (lower first). */
	public int getFragmentOrder() {
		return Integer.MAX_VALUE;
	}

	/** Returns the entries of the fragment. */
	public abstract List<SystemInfoEntry> convertToKeyValuePairs();
}
