// Stand-in for the host engine's org.solmerio.engine.index.shared.TokenElementInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;
import eu.cqse.check.framework.shallowparser.ShallowParserException;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** The content of a (text) element together with its tokens. */
public class TokenElementInfo extends BasicTokenElementInfo {

	private static final long serialVersionUID = 1L;

	/** Creates the element info. */
	public TokenElementInfo(String uniformPath, ELanguage language, String text, List<Deletion> filterDeletions,
			List<?> details) {
		super(uniformPath, language, text, filterDeletions, details);
	}

	/** Creates the info of an element whose text needs no filtering and no preprocessing with other files. */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language, String text) {
		return new TokenElementInfo(uniformPath, language, text, Collections.emptyList(), Collections.emptyList());
	}

	/** Returns the tokens of the text. */
	public List<IToken> getTokens() {
		return ScannerUtils.getTokens(getText(), getLanguage(), getUniformPath());
	}

	/** Returns the tokens after preprocessing (local preprocessing keeps the tokens as they are). */
	public List<IToken> getPreprocessedTokens() {
		return getTokens();
	}

	/** Returns the shallow entities parsed from the raw tokens (empty if the language has no shallow parser). */
	public UnmodifiableList<ShallowEntity> getRawShallowEntities() {
		return parse(getTokens());
	}

	/** Returns the shallow entities parsed from the preprocessed tokens, which keep preprocessor tokens. */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithPreprocessorTokens() {
		return parse(getPreprocessedTokens());
	}

	/** Returns the shallow entities parsed from the preprocessed tokens without preprocessor tokens. */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
		return parse(getPreprocessedTokens());
	}

	private UnmodifiableList<ShallowEntity> parse(List<IToken> tokens) {
		if (!ShallowParserFactory.supportsLanguage(getLanguage())) {
			return new UnmodifiableList<>(Collections.emptyList());
		}
		try {
			return new UnmodifiableList<>(ShallowParserFactory.createParser(getLanguage()).parseTopLevel(tokens));
		} catch (ShallowParserException e) {
			throw new IllegalStateException("Could not parse " + getUniformPath(), e);
		}
	}
}
