// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.lexer;

/** Stand-in for the engine's IQueryPreprocessor. */
public interface IQueryPreprocessor {
}
