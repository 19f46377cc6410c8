package com.melnevo.index.code_change;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The content of a {@link MethodMatchRegion}: besides the content of its tokens, the shallow entity of the method and
 * the key leading to it (see {@link eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils}), so
 * the entity can be loaded again when it is not at hand.
 */
public class MethodMatchRegionContent extends MatchRegionContent {

	/**
	 * Changing this makes previously serialized contents unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The shallow entity of the method, or {@code null} if it is not loaded. */
	private transient @Nullable ShallowEntity entity;

	/** The key leading to the entity in the entities of its file. */
	private final int[] pathToEntity;

	/** Creates the content of the method entity. */
	public MethodMatchRegionContent(ShallowEntity entity, int[] pathToEntity, ELanguage language) {
		// Statements are taken from the entity now. After deserialization the transient entity is
		// null and must be set again, for which the path to the entity is kept.
		super(entity.includedTokens(), language);
		this.entity = entity;
		this.pathToEntity = pathToEntity;
	}

	/** Returns the shallow entity, or {@code null} if it is not loaded. */
	public @Nullable ShallowEntity getEntity() {
		return entity;
	}

	/** Sets the (loaded) shallow entity. */
	public void setEntity(ShallowEntity entity) {
		this.entity = entity;
	}

	/** Returns the key leading to the entity in the entities of its file. */
	public int[] getPathToEntity() {
		// The stored array itself is returned, so changing it changes this content's key.
		return pathToEntity;
	}
}
