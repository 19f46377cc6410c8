package com.melnevo.index.issue_reference;

import eu.cqse.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Handles extraction of spec-items from source files.*/
public class SpecItemEntityExtractor {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Finds the shallow entity corresponding to the specification item comment within {@code shallowEntities}. */
	public static ShallowEntity getSpecItemEntity(IToken token, List<ShallowEntity> shallowEntities, String uniformPath) {
		// No entities means no anchor for the comment; returns null so the caller can skip this
		// reference.
		if (shallowEntities.isEmpty()) {
			LOGGER.warn("No shallow entities found in the uniform path: " + uniformPath);
			return null;
		}
		// Adds a document root when needed, so a comment outside every entity can still resolve to
		// a parent.
		DocumentRootShallowEntity.wrapWithRootIfNecessary(shallowEntities, token.getOriginId());

		// We search the entity at the line of the spec-item ID declaration. If there is none (e.g., if this is a docstring
		// for a function), we search the *next* lines for entities.
		ShallowEntity entity = ShallowEntityTraversalUtils.findEntityForLine(token.getLineNumber(), shallowEntities, true).orElse(null);
		if (entity == null) {
			LOGGER.warn("Could neither find shallow entity in line " + token.getLineNumber() + ", nor in the following lines for uniform path: "
					+ uniformPath);
			return null;
		}

		// A typical place of a spec-item comment is right before the method annotations. To reach the annotated
		// entity, we skip the subsequent annotation entities.
		ShallowEntity shallowEntity = skipAnnotations(entity);
		if (shallowEntity == null) {
			LOGGER.warn("Could not find subsequent entity for " + entity.getName() + " in uniform path " + uniformPath
			+ " after skipping annotations.");
			return null;
		}
		Set<EShallowEntityType> typesSet = Set.of(EShallowEntityType.METHOD,
				EShallowEntityType.META, EShallowEntityType.TYPE, EShallowEntityType.ATTRIBUTE);
		// Walks up from the annotated entity to the nearest method, meta, type or attribute; for
		// example, a comment inside a method body resolves to that method.
		ShallowEntity shallowEntityOfType = ShallowEntityTraversalUtils.findEntityOrParentEntity(shallowEntity, e -> typesSet.contains(e.getType())).orElse(null);
		if (shallowEntityOfType == null) {
			LOGGER.warn("Could not find a shallow entity in the parent hierarchy of " + shallowEntity.getName() + " in " + uniformPath
					+ " that would belong to one of following types: " + typesSet);
		}

		// May be null; the warning above is logged, but the caller still has to handle null.
		return shallowEntityOfType;
	}

	/** Skips over all {@link EShallowEntityType#META} elements labeled "annotation" */
	private static ShallowEntity skipAnnotations(ShallowEntity shallowEntity) {
		// Stops at null when only annotations follow, which the caller reports as a missing
		// entity.
		while (shallowEntity != null
				&& shallowEntity.getType() == EShallowEntityType.META
				&& shallowEntity.getSubtype().equals("annotation")) {
			shallowEntity = ShallowEntityTraversalUtils.getSubsequentEntity(shallowEntity);
		}
		return shallowEntity;
	}

}
