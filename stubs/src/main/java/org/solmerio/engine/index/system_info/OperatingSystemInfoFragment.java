// Stand-in for the host engine's org.solmerio.engine.index.system_info.OperatingSystemInfoFragment (not part of this program): only the members this program calls.
package org.solmerio.engine.index.system_info;

import java.util.List;

/** System information about the operating system the server runs on. */
public class OperatingSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	/** Name, version and architecture of the operating system. */
	private final String description = System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
			+ System.getProperty("os.arch") + ")";

	/** Constructor. */
	public OperatingSystemInfoFragment() {
		super(Long.MAX_VALUE);
	}

	/** Returns name, version and architecture of the operating system. */
	public String getDescription() {
		return description;
	}

	@Override
	public String getFragmentCaption() {
		return "Operating System";
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		return List.of(new SystemInfoEntry("Operating system", description));
	}
}
