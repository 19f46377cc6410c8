// Stand-in for the host engine's org.solmerio.engine.architecture.scope.ComponentNode (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.scope;

/** Stand-in for the engine's ComponentNode. */
public class ComponentNode {
}
