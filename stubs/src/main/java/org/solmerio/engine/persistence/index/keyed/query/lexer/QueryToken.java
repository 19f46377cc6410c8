// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.lexer;

/** Stand-in for the engine's QueryToken. */
public class QueryToken {
}
