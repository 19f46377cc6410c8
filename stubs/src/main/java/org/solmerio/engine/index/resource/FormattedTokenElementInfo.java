// Stand-in for the host engine's org.solmerio.engine.index.resource.FormattedTokenElementInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * An element prepared for display: each token has a style (by the kind of token, e.g. keyword or comment), and tokens
 * can be linked to other code (a file and line, or a location).
 */
public class FormattedTokenElementInfo extends TokenElementInfo {

	private static final long serialVersionUID = 1L;

	/** The styles; tokens refer to them by index. */
	private final ArrayList<TokenStyle> styles = new ArrayList<>();

	/** The index of the style of each token. */
	private final ArrayList<Integer> tokenStyleIndices = new ArrayList<>();

	/** The links of tokens (by offset) to other code. */
	private final HashMap<Integer, ElementLocation> links = new HashMap<>();

	/** Creates the formatted element. */
	public FormattedTokenElementInfo(String uniformPath, ELanguage language, String text,
			List<Deletion> filterDeletions) {
		super(uniformPath, language, text, filterDeletions, new ArrayList<>());
		Map<String, Integer> styleIndexByName = new HashMap<>();
		for (IToken token : getTokens()) {
			String styleName = token.getType().getTokenClass().name();
			Integer index = styleIndexByName.computeIfAbsent(styleName, name -> {
				styles.add(new TokenStyle(name));
				return styles.size() - 1;
			});
			tokenStyleIndices.add(index);
		}
	}

	/** Returns the styles; tokens refer to them by index. */
	public List<TokenStyle> getStyles() {
		return styles;
	}

	/** Returns the index of the style of each token. */
	public List<Integer> getTokenStyleIndices() {
		return tokenStyleIndices;
	}

	/** Links the token to the line of the file. */
	public void mapTokenToFile(IToken token, String uniformPath, int line) {
		links.put(token.getOffset(), new ElementLocation(uniformPath + ":" + line, uniformPath));
	}

	/** Links the token at the offset to the location. */
	public void mapTokenToLocation(int offset, ElementLocation location) {
		links.put(offset, location);
	}

	/** Returns the links of tokens (by offset) to other code. */
	public Map<Integer, ElementLocation> getLinks() {
		return links;
	}

	/** The style of a kind of token. */
	public static class TokenStyle implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The name of the kind of token, e.g. "KEYWORD". */
		@JsonProperty("name")
		private final String name;

		/** Constructor. */
		@JsonCreator
		public TokenStyle(@JsonProperty("name") String name) {
			this.name = name;
		}

		/** Returns the name of the kind of token. */
		public String getName() {
			return name;
		}
	}
}
