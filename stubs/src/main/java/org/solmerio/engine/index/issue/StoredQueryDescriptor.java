// Stand-in for the host engine's org.solmerio.engine.index.issue.StoredQueryDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.issue;

/** Stand-in for the engine's StoredQueryDescriptor. */
public class StoredQueryDescriptor {
}
