// Stand-in for the host engine's eu.cqse.check.framework.typetracker.TypeInfoExtractorFactory (not part of this program): only the members this program calls.
package eu.cqse.check.framework.typetracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Creates the type info extractors of languages. This stand-in supports Java and C#, and extracts the parameters of
 * methods (from the parameter list of the method's start tokens); other entities declare no variables for it.
 */
public class TypeInfoExtractorFactory {

	/** The languages with an extractor. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS);

	/** Modifiers that may precede a parameter's type and are not part of it. */
	private static final Set<String> PARAMETER_MODIFIERS = Set.of("final", "ref", "out", "in", "params", "this",
			"scoped", "readonly");

	private TypeInfoExtractorFactory() {
		// static factory only
	}

	/** Returns whether there is an extractor for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/** Returns the extractor for the language (which must be supported) and the entities of a file. */
	public static ITypeInfoExtractor getTypeInfoExtractor(ELanguage language, List<ShallowEntity> entities) {
		if (!supportsLanguage(language)) {
			throw new IllegalArgumentException("No type info extractor for " + language);
		}
		return TypeInfoExtractorFactory::extractMethodParameters;
	}

	/** Returns the parameters of a method entity (nothing for other entities). */
	private static List<TypedVariable> extractMethodParameters(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return Collections.emptyList();
		}
		List<IToken> tokens = entity.ownStartTokens();
		int start = -1;
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				start = i + 1;
				break;
			}
		}
		if (start < 0) {
			return Collections.emptyList();
		}
		List<TypedVariable> parameters = new ArrayList<>();
		List<IToken> parameter = new ArrayList<>();
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (depth == 0 && (type == ETokenType.RPAREN || type == ETokenType.COMMA)) {
				addParameter(parameter, parameters);
				parameter.clear();
				if (type == ETokenType.RPAREN) {
					break;
				}
				continue;
			}
			if (type == ETokenType.LPAREN || type == ETokenType.LT || type == ETokenType.LBRACK) {
				depth++;
			} else if ((type == ETokenType.RPAREN || type == ETokenType.GT || type == ETokenType.RBRACK) && depth > 0) {
				depth--;
			}
			parameter.add(token);
		}
		return parameters;
	}

	/** Adds the parameter of the tokens (type tokens, then the name, maybe a default value). */
	private static void addParameter(List<IToken> tokens, List<TypedVariable> parameters) {
		int end = tokens.size();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.EQ) {
				end = i;
				break;
			}
		}
		if (end < 2 || tokens.get(end - 1).getType() != ETokenType.IDENTIFIER) {
			return;
		}
		StringBuilder typeName = new StringBuilder();
		for (int i = 0; i < end - 1; i++) {
			String text = tokens.get(i).getText();
			if (typeName.length() == 0 && PARAMETER_MODIFIERS.contains(text)) {
				continue;
			}
			if (typeName.length() == 0 && text.startsWith("@")) {
				// an annotation (and its arguments) before the type
				i = skipAnnotation(tokens, i, end - 1);
				continue;
			}
			typeName.append(text);
		}
		if (typeName.length() > 0) {
			parameters.add(new TypedVariable(tokens.get(end - 1).getText(), typeName.toString()));
		}
	}

	/** Returns the index of the last token of the annotation starting at the index. */
	private static int skipAnnotation(List<IToken> tokens, int index, int end) {
		int i = index;
		if (tokens.get(i).getText().equals("@") && i + 1 < end) {
			i++;
		}
		while (i + 2 < end && tokens.get(i + 1).getType() == ETokenType.DOT) {
			i += 2;
		}
		if (i + 1 < end && tokens.get(i + 1).getType() == ETokenType.LPAREN) {
			int depth = 0;
			for (int j = i + 1; j < end; j++) {
				if (tokens.get(j).getType() == ETokenType.LPAREN) {
					depth++;
				} else if (tokens.get(j).getType() == ETokenType.RPAREN && --depth == 0) {
					return j;
				}
			}
		}
		return i;
	}
}
