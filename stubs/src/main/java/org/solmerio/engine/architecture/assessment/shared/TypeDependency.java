// Stand-in for the host engine's org.solmerio.engine.architecture.assessment.shared.TypeDependency (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.assessment.shared;

/** Stand-in for the engine's TypeDependency. */
public class TypeDependency {
}
