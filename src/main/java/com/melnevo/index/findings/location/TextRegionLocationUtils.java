package com.melnevo.index.findings.location;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Converts shallow parsing data model objects to {@link TextRegionLocation}s.
 */
public class TextRegionLocationUtils {

	/** Returns a location object for the {@link ShallowEntity}. */
	public static TextRegionLocation createLocationForShallowEntity(String uniformPath,
			ShallowEntity shallowEntity) {
		// Offsets and lines are taken unchanged from the entity, so the location covers exactly
		// the entity's own text region, including whatever end-offset convention the entity uses.
		return new TextRegionLocation(uniformPath, shallowEntity.getStartOffset(), shallowEntity.getEndOffset(),
				shallowEntity.getStartLine(), shallowEntity.getEndLine());
	}
}
