// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.volume.CodeBranch (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage.volume;

/** Stand-in for the engine's CodeBranch. */
public class CodeBranch {
}
