package com.melnevo.index.code_change;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Objects;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A range in a file which corresponds to a single corresponding element inside
 * a token element and is used for code change matching.
 */
@SuppressWarnings("squid:S2053")
public class MatchRegion extends ChangeRegion {

	/** ID. */
	private static final long serialVersionUID = 1;

	/** ID of the entire file match region. */
	protected static final String ENTIRE_FILE_ID = "entire file";

	/** The uniform path of the containing file. */
	private final String uniformPath;

	/**
	 * The uniform path of the element before code change matching. This is null,
	 * if this region has not moved since the previous commit.
	 */
	private final String originPath;

	/** Language for this region. */
	private final ELanguage language;

	/** ID of the region. */
	protected final String id;

	/** MD5 of the file content of this region. */
	private final String contentHash;

	/** The region this one was matched to (may be null). */
	protected transient MatchRegion match;

	/** The match region content of this region or null **/
	protected transient MatchRegionContent content;

	/**
	 * Flag indicating if this region was freshly generated for {@link #content}
	 * or if it was restored from a store.
	 */
	private transient boolean wasNotLoadedFromStore = false;

	/**
	 * If this region is considered as a renaming then this flag is set.
	 * In this case, this region is persisted even if it has been matched.
	 */
	private transient boolean needsToBeSavedForRefactoringDetection = false;

	/**
	 * @param needsToBeSavedForRefactoringDetection set this to true if this region is considered as a renaming.
	 *  Then this region should not be deleted.
	 */
	public void setNeedsToBeSavedForRefactoringDetection(boolean needsToBeSavedForRefactoringDetection) {
		this.needsToBeSavedForRefactoringDetection = needsToBeSavedForRefactoringDetection;
	}

	/** Constructor. */
	protected MatchRegion(int startOffset, int endOffset, long lastChangeTimestamp, TokenElementInfo elementInfo,
						  String originPath, String id, MatchRegionContent content) {
		super(startOffset, endOffset, lastChangeTimestamp);
		this.id = id;
		this.uniformPath = elementInfo.getUniformPath();
		this.originPath = originPath;
		this.language = elementInfo.getLanguage();
		// Only regions built through this constructor count as fresh; instances restored from the
		// store keep the default false, and shouldBePersisted relies on that.
		this.wasNotLoadedFromStore = true;

		this.content = content;
		// The hash is taken once here, so equality and hashCode stay fixed even after the
		// transient content is dropped.
		this.contentHash = content.calculateContentHash();
	}

	/**
	 * Creates an entire file match region.
	 *
	 * @param lastChangeTimestamp the timestamp.
	 * @param elementInfo         the element info.
	 * @param originPath          the origin path in case of a move / structure map update
	 *                            (or <code>null</code>).
	 */
	public MatchRegion(long lastChangeTimestamp, TokenElementInfo elementInfo, String originPath) {
		// An entire-file region spans offset 0 to the last character, inclusive.
		this(0, getRegionEnd(elementInfo), lastChangeTimestamp, elementInfo, originPath,
				ENTIRE_FILE_ID, new MatchRegionContent(elementInfo.getTokens(), elementInfo.getLanguage()));
	}

	/** Gets the offset of the end of the region. */
	private static int getRegionEnd(TokenElementInfo elementInfo) {
		int elementLength = elementInfo.getText().length();
		// An empty file yields the range 0 to 0 instead of ending at -1; a 10-character file ends
		// at 9.
		if (elementLength == 0) {
			return 0;
		}
		return elementLength - 1;
	}

	/** Returns the containing file name. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns the simple name of the match region.
	 */
	public String getSimpleName() {
		return ENTIRE_FILE_ID;
	}

	/**
	 * Returns the name of the parent match region in the structure.
	 */
	public String getParentName() {
		return ENTIRE_FILE_ID;
	}

	/**
	 * Returns the qualified name of this entity, starting at the file level.
	 */
	public String getQualifiedName() {
		return uniformPath + UniformPathUtils.SEPARATOR + id;
	}

	/**
	 * Returns the unique qualified name of the element that was matched. This is
	 * either the same as {@link #getQualifiedName()} if this region has not been
	 * moved in the current commit or the moved region otherwise.
	 */
	public String getOriginQualifiedName() {
		// Callers must check hasOriginInformation first, since the assertion fails when originPath
		// is null.
		CCSMAssert.isNotNull(originPath);
		return originPath + UniformPathUtils.SEPARATOR + id;
	}

	/** Returns whether this region has origin information. */
	public boolean hasOriginInformation() {
		return originPath != null;
	}

	/**
	 * True iff this region has been matched, regardless of changes. Note that
	 * initially, no region is matched, but after processing one matched region
	 * exists per region, both in the reference and the mapped region list.
	 */
	public boolean isMatched() {
		return match != null;
	}

	/** Matches this region to another. */
	public void match(MatchRegion other) {
		// Matching is one-to-one: both sides are linked to each other, and linking a region a
		// second time fails the assertion.
		CCSMAssert.isTrue(!isMatched() && !other.isMatched(), "Both regions must be unmatched!");
		match = other;
		other.match = this;
	}

	/** Returns the MD5 of the file content for this region. */
	public String getContentHash() {
		return contentHash;
	}

	/** Tells whether this region has content. **/
	public boolean hasContent() {
		return content != null;
	}

	/** Returns the content of this region or null. **/
	public MatchRegionContent getContent() {
		return this.content;
	}

	/** Sets the content of this region. This should only be set if it did not exist already! **/
	public void setContent(MatchRegionContent content) {
		CCSMAssert.isTrue(this.content == null, "May not use this to replace existing content!");
		this.content = content;
	}

	/**
	 * Returns the last change timestamp of this regions's match. Including this as
	 * an isolated value allows the equality check.
	 */
	public long getLastChangeTimestampOfMatch() {
		// Only valid after match; otherwise the assertion fails.
		CCSMAssert.isNotNull(match);
		return match.getLastChangeTimestamp();
	}

	/** Returns the match found for this region, may return null. **/
	public MatchRegion getMatch() {
		return match;
	}

	/** Returns true iff this node has moved */
	public boolean hasMoved() {
		if (!isMatched()) {
			/*
			 * Was added or deleted: In theory this is no move, but the logic that checks
			 * for moves must treat this as such.
			 */
			return true;
		}
		// A matched region counts as moved when its offsets, path or origin path differ from its
		// partner's.
		return this.getEnd() != match.getEnd() || this.getStart() != match.getStart()
				|| !Objects.equals(uniformPath, match.uniformPath) || !Objects.equals(originPath, match.originPath);
	}

	/**
	 * Tells whether this region should be persisted.
	 * If this region was newly generated and already matched (and is not a renaming, see {@link #needsToBeSavedForRefactoringDetection}),
	 * then it should not be persisted.
	 **/
	public boolean shouldBePersisted() {
		// Regions restored from the store or without content are never written back; a fresh
		// region is written when it is unmatched or marked for refactoring detection.
		if (!hasContent() || !wasNotLoadedFromStore) {
			return false;
		}
		return !isMatched() || needsToBeSavedForRefactoringDetection;
	}

	/** Getter for {@link #language}. */
	public ELanguage getLanguage() {
		return language;
	}

	/* Hash code and equality based on qualified name and content only. */

	@Override
	public int hashCode() {
		// Offsets and timestamps are left out, so a region that only shifted within the file still
		// equals its old version.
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

	@Override
	public String toString() {
		return uniformPath + "#" + getSimpleName() + " : " + super.toString();
	}

}
