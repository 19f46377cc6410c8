// Stand-in for the host engine's org.solmerio.engine.commons.findings.location.TextRegionLocationUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.findings.location;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Creates text region locations. */
public class TextRegionLocationUtils {

	/** Returns the location of the text of the entity in the file at the uniform path. */
	public static TextRegionLocation createLocationForShallowEntity(String uniformPath, ShallowEntity entity) {
		return new TextRegionLocation(uniformPath, entity.getStartOffset(), entity.getEndOffset(),
				entity.getStartLine(), entity.getEndLine());
	}
}
