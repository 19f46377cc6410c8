// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.QueryEngine (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query;

/** Stand-in for the engine's QueryEngine. */
public class QueryEngine {
}
