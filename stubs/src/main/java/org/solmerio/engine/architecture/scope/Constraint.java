// Stand-in for the host engine's org.solmerio.engine.architecture.scope.Constraint (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.scope;

/** Stand-in for the engine's Constraint. */
public class Constraint {
}
