// Stand-in for the host engine's eu.cqse.check.framework.core.xpath.DocumentRootShallowEntity (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.xpath;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** An artificial entity that is the parent of the top-level entities of a file. */
public class DocumentRootShallowEntity extends ShallowEntity {

	/** Creates the root spanning the lines. */
	private DocumentRootShallowEntity(int startLine, int endLine) {
		super(startLine, endLine);
	}

	/**
	 * Puts the top-level entities (those without parent) of the file with the given origin under a new document root,
	 * unless they have one already, so each entity of the file has a parent.
	 */
	public static void wrapWithRootIfNecessary(List<ShallowEntity> entities, String originId) {
		if (entities.isEmpty() || entities.get(0).getParent() != null) {
			return;
		}
		DocumentRootShallowEntity root = new DocumentRootShallowEntity(entities.get(0).getStartLine(),
				entities.get(entities.size() - 1).getEndLine());
		for (ShallowEntity entity : entities) {
			if (entity.getParent() == null) {
				root.addChild(entity);
			}
		}
	}
}
