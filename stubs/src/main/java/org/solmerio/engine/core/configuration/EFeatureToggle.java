// Stand-in for the host engine's org.solmerio.engine.core.configuration.EFeatureToggle (not part of this program): only the members this program calls.
package org.solmerio.engine.core.configuration;

/** Stand-in for the engine's EFeatureToggle. */
public enum EFeatureToggle {
}
