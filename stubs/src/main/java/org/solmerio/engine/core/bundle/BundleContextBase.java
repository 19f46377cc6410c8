// Stand-in for the host engine's org.solmerio.engine.core.bundle.BundleContextBase (not part of this program): only the members this program calls.
package org.solmerio.engine.core.bundle;

/** Base class of the bundle context through which a bundle registers its parts with the engine. */
public abstract class BundleContextBase {

	/** Fails if the instance of a bundle context has not been created yet. */
	protected static void assertInstanceIsNotNull(BundleContextBase instance) {
		if (instance == null) {
			throw new IllegalStateException("The bundle context has not been created yet.");
		}
	}
}
