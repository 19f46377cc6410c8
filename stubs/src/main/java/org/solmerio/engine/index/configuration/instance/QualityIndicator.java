// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.QualityIndicator (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

/** Stand-in for the engine's QualityIndicator. */
public class QualityIndicator {
}
