package com.melnevo.index.code_change;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Objects;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * {@link ChangeRegion} representing a region that can be matched with other regions and match/region clone detection.
 * <p>
 * A change region may have content, that is necessary for detecting matches and clones.
 * <p>
 * A change region may support origin tracking, that is the ability to map an existing uniform path to existing regions
 * in the origin commit. If this is not possible (e.g. because the mapping is too coarse grained or no such parent
 * commit exists), the region will not support origin tracking.
 */
public class MatchRegion extends ChangeRegion {

	private static final long serialVersionUID = 1L;

	/**
	 * Text used by ChangeRegions identifying the entire file (not a smaller region).
	 */
	protected static final String ENTIRE_FILE_ID = "entire file";
	/** Uniform path of the element covered by this region. */
	private final String uniformPath;
	/** The uniform path of the element in the parent commit. */
	private final String originPath;
	/** Language of the element covered by this region. */
	private final ELanguage language;
	/**
	 * The ID that identifies this element by name. Usually corresponds to the fully qualified name, but there may be
	 * differences in specific languages.
	 */
	protected final String id;
	/** Content hash when region content was loaded. */
	private final String contentHash;
	/**
	 * Reference to a region in the origin branch that was determined to match this one. May only be set once to ensure
	 * matches are bidirectionally unique.
	 */
	protected transient MatchRegion match;
	/** Content of this region. */
	protected transient MatchRegionContent content;
	/**
	 * Flag to indicate that a region was not loaded from the store but is part of the tracked commit. This flag can be
	 * used to determine whether regions have been removed.
	 */
	private transient boolean wasNotLoadedFromStore = false;
	/**
	 * Flag to indicate that a match must be persisted for refactoring detection. This flag is only used for the
	 * new-path region construct.
	 */
	private transient boolean needsToBeSavedForRefactoringDetection = false;

	/**
	 * Sets the flag to indicate that a match must be persisted for refactoring detection. This flag is only used for
	 * the new-path region construct.
	 */
	public void setNeedsToBeSavedForRefactoringDetection(boolean needsToBeSavedForRefactoringDetection) {
		this.needsToBeSavedForRefactoringDetection = needsToBeSavedForRefactoringDetection;
	}

	/**
	 * Instantiates a region.
	 * 
	 * @param id
	 *            An ID for this region unique within this element.
	 */
	protected MatchRegion(int startOffset, int endOffset, long lastChangeTimestamp, TokenElementInfo elementInfo,
			String originPath, String id, MatchRegionContent content) {
		super(startOffset, endOffset, lastChangeTimestamp);
		this.id = id;
		this.uniformPath = elementInfo.getUniformPath();
		this.originPath = originPath;
		this.language = elementInfo.getLanguage();
		// Only regions built here are marked as not loaded from the store; deserialized instances
		// keep the transient default false, which shouldBePersisted relies on.
		this.wasNotLoadedFromStore = true;
		this.content = content;
		// The hash is taken once at construction, so content set later through setContent does not
		// change it, and equals and hashCode stay stable.
		this.contentHash = content.calculateContentHash();
	}

	/**
	 * Instantiates a new match region for an entire file.
	 * 
	 * @param lastChangeTimestamp
	 *            The timestamp of the last change in this region.
	 */
	public MatchRegion(long lastChangeTimestamp, TokenElementInfo elementInfo, String originPath) {
		// Offsets are inclusive: a 10-character file spans 0 to 9. An empty file gives 0 to 0 as
		// well, so the end alone does not tell an empty file from a one-character file.
		this(0, getRegionEnd(elementInfo), lastChangeTimestamp, elementInfo, originPath, ENTIRE_FILE_ID,
				new MatchRegionContent(elementInfo.getTokens(), elementInfo.getLanguage()));
	}

	/**
	 * Returns the end of the region the given {@link TokenElementInfo} describes. The region will be empty if the
	 * {@link TokenElementInfo} refers to an empty file.
	 */
	private static int getRegionEnd(TokenElementInfo elementInfo) {
		int elementLength = elementInfo.getText().length();
		if (elementLength == 0) {
			return 0;
		} else {
			return elementLength - 1;
		}
	}

	/**
	 * Returns the element uniform path this region refers to.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns the name of this region. This is {@link #ENTIRE_FILE_ID} for regions representing an entire file.
	 */
	public String getSimpleName() {
		return ENTIRE_FILE_ID;
	}

	/**
	 * Returns the name of the parent of this region. This is {@link #ENTIRE_FILE_ID} for regions representing an entire
	 * file.
	 */
	public String getParentName() {
		return ENTIRE_FILE_ID;
	}

	/** Returns the fully qualified ID of this region (including uniform path). */
	public String getQualifiedId() {
		return UniformPathUtils.concatenate(uniformPath, id);
	}

	/** Returns the fully qualified name of this region (including uniform path). Represents a human-readable name. */
	public String getQualifiedSimpleName() {
		return UniformPathUtils.concatenate(uniformPath, getSimpleName());
	}

	/** Returns the fully qualified id including the origin path. */
	public String getOriginQualifiedId() {
		// Callers must check hasOriginInformation first; regions without origin tracking have a
		// null originPath.
		CCSMAssert.isNotNull(originPath);
		return UniformPathUtils.concatenate(originPath, id);
	}

	/** Returns if this region has origin information. */
	public boolean hasOriginInformation() {
		return originPath != null;
	}

	/**
	 * Returns if this region was matched to a region in the "other" commit (i.e. there is a
	 * corresponding/identical/reference region in the other commit) and it has a match object.
	 */
	public boolean isMatched() {
		return match != null;
	}

	/**
	 * Matches this region to a region in the other commit.
	 */
	public void match(MatchRegion other) {
		// Matching is one-to-one and set on both sides at once, so a region already matched cannot
		// be re-paired without breaking the partner's back link.
		CCSMAssert.isTrue(!isMatched() && !other.isMatched(), "Both regions must be unmatched!");
		this.match = other;
		other.match = this;
	}

	/**
	 * Returns the content hash when region content was loaded.
	 */
	public String getContentHash() {
		return contentHash;
	}

	/** Returns if this region has content. */
	public boolean hasContent() {
		return content != null;
	}

	/** Returns the content. */
	public MatchRegionContent getContent() {
		return content;
	}

	/**
	 * Sets the content. May only be used if no previous content exists.
	 */
	public void setContent(MatchRegionContent content) {
		CCSMAssert.isTrue(this.content == null, "May not use this to replace existing content!");
		this.content = content;
	}

	/** Returns the last change timestamp of the other commit region, if this is matched. */
	public long getLastChangeTimestampOfMatch() {
		// Valid only when isMatched is true.
		CCSMAssert.isNotNull(match);
		return match.getLastChangeTimestamp();
	}

	/** Returns the region matched to this one or null if this region has no match. */
	public MatchRegion getMatch() {
		return match;
	}

	/** Returns whether this region moved in the other commit. */
	public boolean hasMoved() {
		if (!isMatched()) {
			// An unmatched region counts as moved, so callers treat it like a changed one.
			return true;
		}

		// Paths are compared with Objects.equals because originPath may be null.
		return getEnd() != match.getEnd() || getStart() != match.getStart()
				|| !Objects.equals(uniformPath, match.uniformPath) || !Objects.equals(originPath, match.originPath);
	}

	/**
	 * Persists only new regions that have content: unmatched ones, or matched ones flagged for
	 * refactoring detection. Regions read from the store are never rewritten.
	 */
	public boolean shouldBePersisted() {
		if (!hasContent() || !wasNotLoadedFromStore) {
			return false;
		}
		// Persist unmatched regions, and matched ones only if they are needed for refactoring detection.
		return !isMatched() || needsToBeSavedForRefactoringDetection;
	}

	/** Returns the language of this region. */
	public ELanguage getLanguage() {
		return language;
	}

	@Override
	public int hashCode() {
		// Equality uses path, id and content hash only, not offsets or timestamps, so a region
		// that moved within its file still equals its earlier version if the content is unchanged.
		return Objects.hash(uniformPath, id, contentHash);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MatchRegion)) {
			return false;
		}
		MatchRegion otherRegion = (MatchRegion) other;
		return Objects.equals(uniformPath, otherRegion.uniformPath) && Objects.equals(id, otherRegion.id)
				&& Objects.equals(contentHash, otherRegion.contentHash);
	}

	/**
	 * Returns a human-readable, useful name of this region. Should include the surrounding path elements.
	 */
	@Override
	public String toString() {
		return uniformPath + "#" + getSimpleName() + " : " + super.toString();
	}

}
