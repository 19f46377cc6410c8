// Stand-in for the host engine's org.solmerio.engine.index.resource.utils.DiffUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.utils;

/** Stand-in for the engine's DiffUtils. */
public class DiffUtils {

	/** DiffComputationException of DiffUtils. */
	public static class DiffComputationException {
	}
}
