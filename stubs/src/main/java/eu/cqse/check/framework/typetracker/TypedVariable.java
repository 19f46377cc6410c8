// Stand-in for the host engine's eu.cqse.check.framework.typetracker.TypedVariable (not part of this program): only the members this program calls.
package eu.cqse.check.framework.typetracker;

/** Stand-in for the engine's TypedVariable. */
public class TypedVariable {
}
