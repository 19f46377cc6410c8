package com.melnevo.index.issue_reference;

import eu.cqse.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

/**
 * The class offers functionality for mapping a code element to a shallow entity, i.e. a part of the code where the
 * code element is in
 */
public class RequirementsEntityExtractor {

    /**
     * @param token    - the reference to the requirement. This is the token describing the occurrence of the requirement
     *                 in the code
     * @param entities - the entities found in the code
     * @return the best matching entity containing the given token.
     */
    public static ShallowEntity getRequirementEntity(IToken token, List<ShallowEntity> entities) {
        // With no entities there is nothing to map to, and the caller receives null.
        if (entities.isEmpty()) {
            return null;
        }

        // Ensure we have a root entity
        DocumentRootShallowEntity.wrapWithRootIfNecessary(entities, token.getOriginId());

        // Takes the entity at the token's line; a comment above an annotated method resolves to
        // the annotation first.
        ShallowEntity entity = ShallowEntityTraversalUtils.findEntityForLine(token.getLineNumber(), entities, true)
                .orElse(null);
        // Steps past leading annotations so a comment is mapped to the annotated element, not to
        // the annotation.
        ShallowEntity shallowEntity = skipAnnotations(entity);

        Set<EShallowEntityType> typesSet = Set.of(EShallowEntityType.METHOD, EShallowEntityType.META,
                EShallowEntityType.TYPE, EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE);
        // Climbs to the nearest method, meta, type, statement or attribute entity; returns null if
        // no ancestor has one of these types.
        return ShallowEntityTraversalUtils.findEntityOrParentEntity(shallowEntity, e -> typesSet.contains(e.getType()))
                .orElse(null);
    }

    private static ShallowEntity skipAnnotations(ShallowEntity shallowEntity) {
        // Stops on null, which occurs when no entity matched or there is no following entity.
        while (shallowEntity != null && shallowEntity.getType() == EShallowEntityType.META &&
                shallowEntity.getSubtype().equals("annotation")) {
            shallowEntity = ShallowEntityTraversalUtils.getSubsequentEntity(shallowEntity);
        }

        return shallowEntity;
    }

}
