// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;

/** Rewrites the tokens of a query before it is parsed (e.g. expands keywords into lists of values). */
public interface IQueryPreprocessor {

	/** Returns the rewritten tokens. */
	List<QueryToken> preprocess(List<QueryToken> tokens) throws QueryParsingException, StorageException;
}
