// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.IShallowParser (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Parses tokens into shallow entities (types, methods, statements). */
public interface IShallowParser {

	/** Parses the tokens into their top-level entities. */
	List<ShallowEntity> parseTopLevel(List<IToken> tokens) throws ShallowParserException;
}
