package com.melnevo.index.check;

import eu.cqse.check.framework.core.TokenElementContextBase;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Same as {@link TokenElementContextBase} but works with {@link TokenElementInfo} instead
 */
public class TokenElementContext extends TokenElementContextBase {

	/** The element to be analyzed. */
	private TokenElementInfo tokenElement = null;

	/** Returns the element to be analyzed. */
	public TokenElementInfo getTokenElement() {
		return tokenElement;
	}

	/** Resets the context for the given element, which should be analyzed. */
	public void reset(TokenElementInfo tokenElement) {
		CCSMAssert.isNotNull(tokenElement);

		String uniformPath = tokenElement.getUniformPath();
		ELanguage language = tokenElement.getLanguage();
		UnmodifiableList<Deletion> filterDeletions = tokenElement.getFilterDeletions();
		String unfilteredText = tokenElement.getText();
		List<IToken> preprocessedTokens = tokenElement.getPreprocessedTokens();
		UnmodifiableList<ShallowEntity> entitiesWithPreprocessorTokens = tokenElement.getShallowEntitiesWithPreprocessorTokens();

		// Model files don't store shallow entities but the processors rely on it being non-null
		// Therefore for model files "fake" storing empty entities.
		if(language == ELanguage.SIMULINK && entitiesWithPreprocessorTokens == null) {
			entitiesWithPreprocessorTokens = CollectionUtils.asUnmodifiable(Collections.emptyList());
		}

		reset(uniformPath, language, filterDeletions, unfilteredText, preprocessedTokens,
				entitiesWithPreprocessorTokens);
		// The field is set after the base reset, so it still refers to the previous element if
		// that reset throws.
		this.tokenElement = tokenElement;
	}

	@Override
	protected void dispose() {
		// The element is released when the context is disposed, so no reference outlives the
		// analysis.
		tokenElement = null;
		super.dispose();
	}
}
