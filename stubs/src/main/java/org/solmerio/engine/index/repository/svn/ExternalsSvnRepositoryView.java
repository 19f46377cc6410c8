// Stand-in for the host engine's org.solmerio.engine.index.repository.svn.ExternalsSvnRepositoryView (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.svn;

/** Stand-in for the engine's ExternalsSvnRepositoryView. */
public class ExternalsSvnRepositoryView {
}
