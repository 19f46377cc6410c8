/*
 * Links identifier tokens to the start line of the entity that declares a variable of that name,
 * for languages the type info extractor factory supports. The shallow entity tree is walked
 * depth-first while a map from variable name to declaring entity serves as the scope; each level
 * of children gets its own copy, so declarations never flow back up to the parent.
 */
package org.solmerio.engine.service.resource.code_links;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.typetracker.ITypeInfoExtractor;
import eu.cqse.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.cqse.check.framework.typetracker.TypedVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ICodeLinkProvider;

/**
 * Extracts go to definitions for declared variables.
 */
public class VariableDefinitionLinkProvider implements ICodeLinkProvider {

	/** {@inheritDoc} */
	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo,
			ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) {
		// No links are registered for languages the factory does not support.
		if (!TypeInfoExtractorFactory.supportsLanguage(targetInfo.getLanguage())) {
			return;
		}
		List<ShallowEntity> entities = targetInfo
				.getShallowEntitiesWithoutPreprocessorTokens();
		ITypeInfoExtractor extractor = TypeInfoExtractorFactory
				.getTypeInfoExtractor(targetInfo.getLanguage(), entities);
		// Top-level entities start with an empty scope.
		addVariableDefinitionInfo(entities, extractor, targetInfo,
				new HashMap<String, ShallowEntity>());
	}

	/** Recursively adds go to definitions for variables. */
	private static void addVariableDefinitionInfo(
			List<ShallowEntity> entities, ITypeInfoExtractor extractor,
			FormattedTokenElementInfo tokenElementInfo,
			Map<String, ShallowEntity> statementListScope) {
		for (ShallowEntity entity : entities) {
			Map<String, ShallowEntity> currentScope = statementListScope;
			// A method or an entity with children gets a copied map, so its variables stay out of
			// its siblings' scope; a plain statement such as a local declaration writes into the
			// shared map instead, so later siblings in the same list can link to it.
			if (entity.hasChildren()
					|| entity.getType() == EShallowEntityType.METHOD) {
				currentScope = new HashMap<String, ShallowEntity>(
						statementListScope);
			}
			List<TypedVariable> variables = extractor.extract(entity);
			for (TypedVariable variable : variables) {
				currentScope.put(variable.getVariableName(), entity);
			}
			// Own start tokens are mapped for every entity, own end tokens for entities with
			// children, after the entity's own variables are in scope.
			mapTokensToFile(tokenElementInfo, entity.ownStartTokens(),
					currentScope);
			if (entity.hasChildren()) {
				mapTokensToFile(tokenElementInfo, entity.ownEndTokens(),
						currentScope);
			}
			// Children receive a fresh copy, so names they declare are dropped when the walk
			// returns.
			addVariableDefinitionInfo(entity.getChildren(), extractor,
					tokenElementInfo, new HashMap<String, ShallowEntity>(
							currentScope));
		}
	}

	/**
	 * Maps the identifier tokens among the given tokens of an entity to the
	 * definitions found in the given scope, if applicable.
	 */
	private static void mapTokensToFile(
			FormattedTokenElementInfo tokenElementInfo, List<IToken> tokens,
			Map<String, ShallowEntity> currentScope) {
		for (IToken token : tokens) {
			if (token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}

			ShallowEntity definitionEntity = currentScope
					.get(token.getText());
			// An inner declaration reuses the key and replaces an outer one of the same name, so a
			// token links to the nearest enclosing definition.
			if (definitionEntity != null) {
				tokenElementInfo.mapTokenToFile(token,
						tokenElementInfo.getUniformPath(),
						definitionEntity.getStartLine());
			}
		}
	}

}
