// Stand-in for the host engine's org.solmerio.engine.index.run.PostponedRollbackIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run;

/** Stand-in for the engine's PostponedRollbackIndex. */
public class PostponedRollbackIndex {
}
