/*
 * Links every identifier token in a file whose text equals the name of a method declared in the
 * same file to that method's start line. Method entities are first gathered into a name map, then
 * all tokens are checked against it, so each link points within the file itself.
 */
package org.solmerio.engine.service.resource.code_links;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ICodeLinkProvider;

/**
 * Provides Go to Definition links for declared methods.
 */
public class MethodDeclarationLinkProvider implements ICodeLinkProvider {

	/** {@inheritDoc} */
	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo,
			ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) {

		Map<String, ShallowEntity> methodNameToEntity = new HashMap<String, ShallowEntity>();
		for (ShallowEntity method : ShallowEntityTraversalUtils
				.listEntitiesOfType(targetInfo
						.getShallowEntitiesWithoutPreprocessorTokens(),
						EShallowEntityType.METHOD)) {
			// Same-named methods, such as overloads, overwrite each other here, so every matching
			// token links to the one put last.
			methodNameToEntity.put(method.getName(), method);
		}

		for (IToken token : targetInfo.getTokens()) {
			// Keywords, literals and other non-identifier tokens never get a link.
			if (token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}

			ShallowEntity definitionEntity = methodNameToEntity.get(token
					.getText());
			if (definitionEntity != null) {
				targetInfo.mapTokenToFile(token, targetInfo.getUniformPath(),
						definitionEntity.getStartLine());
			}
		}
	}

}
