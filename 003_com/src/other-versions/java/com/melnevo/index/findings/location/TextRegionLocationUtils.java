/*
 * Builds a TextRegionLocation spanning a shallow entity, passing the uniform path for both path
 * arguments and copying the entity's start and end offsets and lines.
 */
package com.melnevo.index.findings.location;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

public class TextRegionLocationUtils {
	public static TextRegionLocation createLocationForShallowEntity(String uniformPath,
			ShallowEntity shallowEntity) {
		return new TextRegionLocation(uniformPath, uniformPath, shallowEntity.getStartOffset(),
				shallowEntity.getEndOffset(), shallowEntity.getStartLine(), shallowEntity.getEndLine());
	}
}
