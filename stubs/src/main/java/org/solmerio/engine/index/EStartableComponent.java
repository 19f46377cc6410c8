// Stand-in for the host engine's org.solmerio.engine.index.EStartableComponent (not part of this program): only the members this program calls.
package org.solmerio.engine.index;

import java.util.Arrays;

/**
 * The components an instance process can start. The system property {@value #COMPONENTS_PROPERTY} lists the started
 * ones (comma separated names); without it, a process starts all of them.
 */
public enum EStartableComponent {

	/** The worker that runs analysis jobs. */
	WORKER,

	/** The server answering service calls. */
	SERVICE_SERVER;

	/** The system property listing the started components. */
	public static final String COMPONENTS_PROPERTY = "melnevo.components";

	/** Returns whether this process starts the component. */
	public boolean isEnabled() {
		String components = System.getProperty(COMPONENTS_PROPERTY);
		return components == null
				|| Arrays.stream(components.split(",")).map(String::trim).anyMatch(name()::equalsIgnoreCase);
	}

	/** Returns whether the instance is split into processes (nodes) that do not all start every component. */
	public static boolean isCloudMode() {
		return !Arrays.stream(values()).allMatch(EStartableComponent::isEnabled);
	}
}
