// Stand-in for the host engine's eu.cqse.check.framework.preprocessor.c.MacroDefinition (not part of this program): only the members this program calls.
package eu.cqse.check.framework.preprocessor.c;

/** Stand-in for the engine's MacroDefinition. */
public class MacroDefinition {
}
