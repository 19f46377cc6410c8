// Stand-in for the host engine's org.solmerio.engine.index.shared.ExternalProcessConstants (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Constants for process artifacts (non-code elements uploaded with process step infos). */
public class ExternalProcessConstants {

	/** The start of the uniform paths of process artifacts. */
	public static final String PROCESS_PATH_NAME = UniformPath.EType.NON_CODE.getPrefix();
}
