// Stand-in for the host engine's org.solmerio.engine.index.analysis.naming.NamingConventionGroup (not part of this program): only the members this program calls.
package org.solmerio.engine.index.analysis.naming;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The identifiers of one token class (e.g. types) in one language that a naming convention rule applies to. */
public class NamingConventionGroup {

	/** The language. */
	public final ELanguage language;

	/** The token class. */
	public final ENamingConventionTokenClass tokenClass;

	private NamingConventionGroup(ELanguage language, ENamingConventionTokenClass tokenClass) {
		this.language = language;
		this.tokenClass = tokenClass;
	}

	/** Returns the group of the token class in the language. */
	public static NamingConventionGroup create(ELanguage language, ENamingConventionTokenClass tokenClass) {
		return new NamingConventionGroup(language, tokenClass);
	}

	/** Returns the name of the identifiers of the group in plural, as shown to users (e.g. "method parameters"). */
	public String getUiStringPlural() {
		if (tokenClass == ENamingConventionTokenClass.MODULES) {
			switch (language) {
			case JAVA:
			case GOSU:
				return "packages";
			case CS:
			case CPP:
				return "namespaces";
			default:
				return "modules";
			}
		}
		return tokenClass.name().toLowerCase().replace('_', ' ');
	}

	/**
	 * Returns the entities among the shallow entities (and their descendants) that declare identifiers of the group.
	 * The stand-in recognizes declarations by the entity type: types, methods, attributes and modules.
	 */
	public List<ShallowEntity> selectDeclaringEntities(List<ShallowEntity> entities) {
		EShallowEntityType type = DECLARING_ENTITY_TYPES.get(tokenClass);
		if (type == null) {
			return new ArrayList<>();
		}
		return ShallowEntityTraversalUtils.listEntitiesOfType(entities, type);
	}

	/** The type of the shallow entities declaring the identifiers of the token classes the stand-in recognizes. */
	private static final Map<ENamingConventionTokenClass, EShallowEntityType> DECLARING_ENTITY_TYPES = Map.of(
			ENamingConventionTokenClass.TYPES, EShallowEntityType.TYPE, ENamingConventionTokenClass.METHODS,
			EShallowEntityType.METHOD, ENamingConventionTokenClass.ATTRIBUTES, EShallowEntityType.ATTRIBUTE,
			ENamingConventionTokenClass.MODULES, EShallowEntityType.MODULE);
}
