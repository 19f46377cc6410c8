// Stand-in for the host engine's eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation (not part of this program): only the members this program calls.
package eu.cqse.solmerio.engine.testgap.melnevo;

/** Stand-in for the engine's SourceLocation. */
public class SourceLocation {
}
