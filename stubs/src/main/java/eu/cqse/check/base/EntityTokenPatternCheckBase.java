// Stand-in for the host engine's eu.cqse.check.base.EntityTokenPatternCheckBase (not part of this program): only the members this program calls.
package eu.cqse.check.base;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Base class of checks that match a token pattern in the own tokens (those before the first child) of selected
 * entities. The stand-in understands selections of the form {@code //TYPE} (all entities of a shallow entity type).
 */
public abstract class EntityTokenPatternCheckBase extends CheckBase {

	@Override
	public void execute() throws CheckException {
		String selection = getXPathSelectionString();
		if (!selection.startsWith("//")) {
			throw new CheckException("Unsupported entity selection: " + selection);
		}
		EShallowEntityType type;
		try {
			type = EShallowEntityType.valueOf(selection.substring(2));
		} catch (IllegalArgumentException e) {
			throw new CheckException("Unsupported entity selection: " + selection, e);
		}
		List<ShallowEntity> entities = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED), type);
		for (ShallowEntity entity : entities) {
			List<IToken> tokens = entity.ownStartTokens();
			if (!tokens.isEmpty()) {
				processTokens(tokens);
			}
		}
	}

	/** Creates a finding for each match of the finding pattern in the tokens of an entity. */
	protected void processTokens(List<IToken> tokens) throws CheckException {
		for (TokenPatternMatch match : getFindingPattern().findAll(tokens)) {
			List<IToken> matched = match.groupTokens(0);
			if (!matched.isEmpty()) {
				createFinding(getFindingMessage(matched), matched.get(0), matched.get(matched.size() - 1));
			}
		}
	}

	/** Returns the selection of the entities to check. */
	protected abstract String getXPathSelectionString();

	/** Returns the pattern whose matches are findings. */
	protected abstract TokenPattern getFindingPattern();

	/** Returns the message of the finding on the tokens. */
	protected abstract String getFindingMessage(List<IToken> tokens);
}
