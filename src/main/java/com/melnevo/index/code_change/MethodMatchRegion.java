/*
 * A match region for one shallow-parsed entity, such as a method or lambda, spanning the entity's
 * start and end offsets. Its id joins the entity type, enclosing entity names, subtype, name and
 * own start tokens. A shared counter set makes the id unique across regions built with that
 * counter set. Alongside the id, the region records the simple name, the parent name and the typed
 * parameters. From the parameters it derives an MD5 of their type names and a call pattern made of
 * the enclosing names plus the parameter count. Its content is a MethodMatchRegionContent built
 * from the entity and its path.
 */
package com.melnevo.index.code_change;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.cqse.check.framework.typetracker.TypedVariable;
import eu.cqse.check.framework.util.CppLanguageFeatureParser;
import eu.cqse.check.framework.util.tokens.TokenUtils;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A method based child of {@link MatchRegion}.
 */
public class MethodMatchRegion extends MatchRegion {

	/** ID. */
	private static final long serialVersionUID = 4788766517757689604L;

	/**
	 * The separator inserted between the names of the enclosing entities.
	 */
	public static final char NAMESPACE_SEPARATOR = '#';

	/** The simple name of the method, e.g. without the parameters. */
	protected final String simpleName;

	/**
	 * Enclosing names, the entity name, then '#' and the parameter count. Example: method bar with
	 * two parameters inside class Foo gives "Foo#bar#2".
	 */
	private String fullMethodCallPattern;

	/**
	 * Name of the direct parent entity, or ENTIRE_FILE_ID for a top-level entity.
	 */
	protected final String parentName;

	/** The list of parameters of this method. */
	private final List<TypedVariable> parameters;

	/** Whether this method or lambda region has child regions */
	protected final boolean hasChildren;

	/**
	 * Built only from parameter type names in order, so renaming a parameter keeps the hash while
	 * reordering types changes it.
	 */
	private final String parameterHash;

	/**
	 * Creates a method match region.
	 */
	public MethodMatchRegion(long lastChangeTimestamp, TokenElementInfo elementInfo, ShallowEntity entity,
							 int[] pathToEntity,
							 String originPath, CounterSet<String> idCounters,
							 Map<String, List<IToken>> aliases) {
		// Building the id increments idCounters. Creating the same entities in a different order
		// can therefore move the numeric suffixes between them.
		super(entity.getStartOffset(), entity.getEndOffset(), lastChangeTimestamp, elementInfo, originPath,
				getIdFromEntity(entity, idCounters, aliases),
				new MethodMatchRegionContent(entity, pathToEntity, elementInfo.getLanguage()));
		simpleName = getSimpleNameFromEntity(entity);
		parentName = getParentNameFromEntity(entity);
		parameters = getParametersFromEntity(elementInfo, entity);
		hasChildren = entity.hasChildren();
		// Must follow the parameters assignment, as must the next line, since both read it.
		parameterHash = getParameterHash(parameters);
		fullMethodCallPattern = getMethodCall(entity) + "#" + parameters.size();
	}

	/**
	 * Walks up to the root, prepending each ancestor name and '#'. Example: bar under Foo under
	 * Outer gives "Outer#Foo#bar".
	 */
	private static String getMethodCall(ShallowEntity entity) {
		StringBuilder builder = new StringBuilder();
		builder.append(entity.getName());
		ShallowEntity parent = entity.getParent();
		while (parent != null) {
			builder.insert(0, parent.getName() + '#');
			parent = parent.getParent();
		}
		return builder.toString();
	}

	public String getMethodCallPattern() {
		return fullMethodCallPattern;
	}

	/**
	 * With an empty parameter list this is the digest of no input, for example when the language
	 * has no type extractor.
	 */
	private static String getParameterHash(List<TypedVariable> parameters) {
		MessageDigest md5 = Digester.getMD5();
		for (TypedVariable parameter : parameters) {
			md5.update(StringUtils.stringToBytes(parameter.getTypeName()));
		}
		return Digester.createMD5Digest(md5.digest());
	}

	/**
	 * Creates an ID from a shallow entity.
	 *
	 * @param entity     The entity
	 * @param idCounters Counts of how often each ID is generated
	 * @param aliases    Aliases to resolve in the start tokens (for C++)
	 */
	private static String getIdFromEntity(ShallowEntity entity, CounterSet<String> idCounters,
										  Map<String, List<IToken>> aliases) {
		// Namespace is built by prepending, so parents Outer then Inner give "Outer#Inner#".
		StringBuilder builder = new StringBuilder();
		builder.append(entity.getType());
		String namespace = "";
		ShallowEntity parent = entity.getParent();
		while (parent != null) {
			namespace = parent.getName() + NAMESPACE_SEPARATOR + namespace;
			parent = parent.getParent();
		}
		builder.append(namespace);
		if (entity.getSubtype() != null) {
			builder.append(entity.getSubtype());
		}
		if (entity.getName() != null) {
			builder.append(entity.getName());
		}
		List<IToken> methodStartTokens = extractStartTokens(entity, aliases);
		for (IToken token : methodStartTokens) {
			// For case-insensitive languages, tokens are lowercased unless their type is listed as
			// always case-sensitive. A change only in letter case then keeps the same id.
			if (!token.getLanguage().isCaseSensitive()
					&& !TokenUtils.ALWAYS_CASE_SENSITIVE_TOKEN_TYPES.contains(token.getType())) {
				builder.append(token.getText().toLowerCase());
			} else {
				builder.append(token.getText());
			}
		}
		String preliminaryId = builder.toString();
		// The first occurrence of a preliminary id gets no suffix. Later identical ones get the
		// count appended, so the second becomes id + "2", the third id + "3".
		int idCount = idCounters.inc(preliminaryId);
		if (idCount > 1) {
			builder.append(idCount);
		}
		return builder.toString();
	}

	private static List<IToken> extractStartTokens(ShallowEntity entity, Map<String, List<IToken>> aliases) {
		List<IToken> methodStartTokens = entity.ownStartTokens();
		// Aliases are resolved only when the first own start token is C++. An empty token list is
		// returned unchanged.
		if (!methodStartTokens.isEmpty() && methodStartTokens.get(0).getLanguage() == ELanguage.CPP) {
			methodStartTokens = CppLanguageFeatureParser.resolveAliases(methodStartTokens, aliases);
		}
		return methodStartTokens;
	}

	/**
	 * Returns the simple name of the method.
	 */
	private static String getSimpleNameFromEntity(ShallowEntity entity) {
		// Entities without a name fall back to their subtype.
		if (entity.getName() == null) {
			// Creating method info without name, e.g. for initializer block, lambda,...
			return entity.getSubtype();
		}
		// Any slash in the name becomes '!', so "operator/" becomes "operator!".
		return entity.getName().replace("/", "!");
	}

	private static String getParentNameFromEntity(ShallowEntity entity) {
		if (entity.getParent() == null) {
			return ENTIRE_FILE_ID;
		}
		return entity.getParent().getName();
	}

	/**
	 * Returns an empty list for languages the type extractor factory does not support.
	 */
	private static List<TypedVariable> getParametersFromEntity(TokenElementInfo elementInfo, ShallowEntity entity) {
		if (!TypeInfoExtractorFactory.supportsLanguage(elementInfo.getLanguage())) {
			return CollectionUtils.emptyList();
		}
		return TypeInfoExtractorFactory
				.getTypeInfoExtractor(elementInfo.getLanguage(), elementInfo.getShallowEntitiesWithoutPreprocessorTokens())
				.extract(entity);
	}

	@Override
	public String getSimpleName() {
		return simpleName;
	}

	@Override
	public String getParentName() {
		return parentName;
	}

	/** Getter */
	public List<TypedVariable> getParameters() {
		return parameters;
	}

	/**
	 * Assumes any content present is a MethodMatchRegionContent, as the constructor sets. Content
	 * of another type passed to setContent would make this cast fail.
	 */
	@Override
	public MethodMatchRegionContent getContent() {
		return (MethodMatchRegionContent) this.content;
	}

	/** Getter */
	public boolean hasChildren() {
		return hasChildren;
	}

	/** Getter */
	public String getParameterHash() {
		return parameterHash;
	}

}
