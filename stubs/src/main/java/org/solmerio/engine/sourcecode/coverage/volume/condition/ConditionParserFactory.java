// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage.volume.condition;

/** Stand-in for the engine's ConditionParserFactory. */
public class ConditionParserFactory {
}
