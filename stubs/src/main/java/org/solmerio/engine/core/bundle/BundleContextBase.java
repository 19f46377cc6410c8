// Stand-in for the host engine's org.solmerio.engine.core.bundle.BundleContextBase (not part of this program): only the members this program calls.
package org.solmerio.engine.core.bundle;

/** Stand-in for the engine's BundleContextBase. */
public abstract class BundleContextBase {
}
