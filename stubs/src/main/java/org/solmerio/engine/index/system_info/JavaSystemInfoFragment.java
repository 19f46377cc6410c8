// Stand-in for the host engine's org.solmerio.engine.index.system_info.JavaSystemInfoFragment (not part of this program): only the members this program calls.
package org.solmerio.engine.index.system_info;

import java.util.List;

/** System information about the Java virtual machine the server runs in. */
public class JavaSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	/** Name and version of the JVM. */
	private final String jvmNameAndVersion = System.getProperty("java.vm.name") + " "
			+ System.getProperty("java.runtime.version");

	/** Constructor. */
	public JavaSystemInfoFragment() {
		super(Long.MAX_VALUE);
	}

	/** Returns name and version of the JVM. */
	public String getJvmNameAndVersion() {
		return jvmNameAndVersion;
	}

	@Override
	public String getFragmentCaption() {
		return "Java";
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		return List.of(new SystemInfoEntry("JVM", jvmNameAndVersion));
	}
}
