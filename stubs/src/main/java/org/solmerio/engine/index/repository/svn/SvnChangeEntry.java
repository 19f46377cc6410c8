// Stand-in for the host engine's org.solmerio.engine.index.repository.svn.SvnChangeEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.svn;

/** Stand-in for the engine's SvnChangeEntry. */
public class SvnChangeEntry {
}
