// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage.volume;

/** Stand-in for the engine's ConditionalStatementSubtypes. */
public class ConditionalStatementSubtypes {
}
