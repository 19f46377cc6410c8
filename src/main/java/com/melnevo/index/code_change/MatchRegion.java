package com.melnevo.index.code_change;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Objects;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A region of an element (by uniform path) that can be part of a {@link MethodRegionMatching}.
 */
public class MatchRegion extends ChangeRegion {

	private static final long serialVersionUID = 1L;

	/** The reserved ID used in the serialization for the entire file {@link MatchRegion}. */
	protected static final String ENTIRE_FILE_ID = "entire file";

	/** The uniform path of the element that this part region belongs to. */
	private final String uniformPath;

	/**
	 * The origin path of this element. Used for branch parents (synthetic files), to determine if the match was on the
	 * same origin path.
	 */
	private final String originPath;

	/** The language of this file. */
	private final ELanguage language;

	/**
	 * The identifier of this region. Must be unique in the context of the uniform path of the element and in the
	 * context of the match.
	 */
	protected final String id;

	/** The hash of the content. */
	private final String contentHash;

	/** The matching part region from another matching. */
	// must be transient for serialization
	protected transient MatchRegion match;

	/** The file content of this region. */
	protected transient MatchRegionContent content;

	/**
	 * Flag that indicates whether this region was created here and not just loaded from the store.
	 */
	private transient boolean wasNotLoadedFromStore = false;

	/**
	 * Flag that indicates whether the content of this {@link MatchRegion} is needed for the
	 * {@link RefactoringDetector}, and thus should be persisted even though a match exists for this region.
	 */
	private transient boolean needsToBeSavedForRefactoringDetection = false;

	/**
	 * Sets whether this {@link MatchRegion} needs to be saved for the {@link RefactoringDetector}. This affects
	 * {@link #shouldBePersisted()}.
	 */
	public void setNeedsToBeSavedForRefactoringDetection(boolean needsToBeSavedForRefactoringDetection) {
		this.needsToBeSavedForRefactoringDetection = needsToBeSavedForRefactoringDetection;
	}

	/** Constructor for all attributes. */
	protected MatchRegion(int startOffset, int endOffset, long lastChangeTimestamp, TokenElementInfo elementInfo,
			String originPath, String id, MatchRegionContent content) {
		super(startOffset, endOffset, lastChangeTimestamp);
		this.id = id;
		this.uniformPath = elementInfo.getUniformPath();
		this.originPath = originPath;
		this.language = elementInfo.getLanguage();

		// Only regions built through this constructor are marked as new; deserialized regions keep
		// the default false and so are never persisted again.
		this.wasNotLoadedFromStore = true;
		this.content = content;
		// The hash is taken at construction, so content must be non-null here even though content
		// is transient and may later be absent.
		this.contentHash = content.calculateContentHash();
	}

	/**
	 * Constructs a new region for an entire file.
	 */
	public MatchRegion(long lastChangeTimestamp, TokenElementInfo elementInfo, String originPath) {
		this(0, getRegionEnd(elementInfo), lastChangeTimestamp, elementInfo, originPath, ENTIRE_FILE_ID,
				new MatchRegionContent(elementInfo.getTokens(), elementInfo.getLanguage()));
	}

	private static int getRegionEnd(TokenElementInfo elementInfo) {
		int elementLength = elementInfo.getText().length();

		// An empty file gives the region [0, 0] and not [0, -1]; otherwise the end is the offset
		// of the last character, so a 10-character text gives [0, 9].
		if (elementLength == 0) {
			return 0;
		}

		return elementLength - 1;
	}

	/** Returns the uniform path of the file of this region. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns the simple name of this region.
	 * 
	 * Entire file regions are labeled as such.
	 */
	public String getSimpleName() {
		// Entire-file regions always report the reserved id here, so this name does not come from
		// the content.
		return ENTIRE_FILE_ID;
	}

	/**
	 * Returns the name of the parent scope, which is {@link #ENTIRE_FILE_ID} for entire file regions.
	 */
	public String getParentName() {
		return ENTIRE_FILE_ID;
	}

	/** Returns the identifier of this region. */
	public String getId() {
		return id;
	}

	/**
	 * Returns the fully qualified identifier, including the uniform path.
	 */
	public String getQualifiedId() {
		return UniformPathUtils.concatenate(uniformPath, id);
	}

	/** Returns the qualified simple name including the uniform path. */
	public String getQualifiedSimpleName() {
		return UniformPathUtils.concatenate(uniformPath, getSimpleName());
	}

	/**
	 * The qualified Id including the origin path of the element that this region was found in (as a synthetic element
	 * this may differ to its current uniform path).
	 */
	public String getOriginQualifiedId() {
		// Only valid when hasOriginInformation() is true.
		CCSMAssert.isNotNull(originPath);
		return UniformPathUtils.concatenate(originPath, id);
	}

	/**
	 * Whether the region has information about the origin path, i.e., the path of the file in the repository (which is
	 * usually just the current uniform path, but could be different for synthetic branch parents).
	 */
	public boolean hasOriginInformation() {
		return originPath != null;
	}

	/** Returns true if this region was already matched. */
	public boolean isMatched() {
		return match != null;
	}

	/**
	 * Creates a reference to the corresponding other region, i.e. the region representing the same code element for a
	 * different commit.
	 */
	public void match(MatchRegion other) {
		// The match links both ways, so neither side may already be matched; a rematch would
		// otherwise leave one side still pointing at the old partner.
		CCSMAssert.isTrue(!isMatched() && !other.isMatched(), "Both regions must be unmatched!");
		this.match = other;
		other.match = this;
	}

	/** Gets the content hash of the matching part region. */
	public String getContentHash() {
		return contentHash;
	}

	/** Whether this region was loaded with or without content. */
	public boolean hasContent() {
		return content != null;
	}

	/** Returns the content, may be {@code null}. */
	public MatchRegionContent getContent() {
		return content;
	}

	/**
	 * Sets the {@link #content}. Can only be done if it was not set yet.
	 */
	public void setContent(MatchRegionContent content) {
		// Content may only be attached once, for example to a region loaded from the store without
		// it, because the content hash was fixed when the region was created.
		CCSMAssert.isTrue(this.content == null, "May not use this to replace existing content!");
		this.content = content;
	}

	/**
	 * Returns the last change timestamp of the corresponding matching part region. A match must exist.
	 */
	public long getLastChangeTimestampOfMatch() {
		CCSMAssert.isNotNull(match);
		return match.getLastChangeTimestamp();
	}

	/** Returns the matching part region of an old matching. */
	public MatchRegion getMatch() {
		return match;
	}

	/** Whether this region was moved compared to the region of the matching. */
	public boolean hasMoved() {
		if (!isMatched()) {
			// An unmatched region counts as moved.
			return true;
		}

		// A change in either offset or path counts as a move, even when the content is unchanged.
		return getEnd() != match.getEnd() || getStart() != match.getStart()
				|| !Objects.equals(uniformPath, match.uniformPath) || !Objects.equals(originPath, match.originPath);
	}

	/**
	 * Returns whether this region should be persisted. Only regions with content that were not loaded from the store
	 * are persisted, and of these only unmatched ones, or matched ones for which the
	 * {@link #needsToBeSavedForRefactoringDetection} flag is set to {@code true}.
	 */
	public boolean shouldBePersisted() {
		// regions without content do not need to be persisted
		if (!hasContent()) {
			return false;
		}

		// never save regions that were loaded from the store
		if (!wasNotLoadedFromStore) {
			return false;
		}

		// regions with a match are only saved if needed for refactoring detection
		if (isMatched() && !needsToBeSavedForRefactoringDetection) {
			return false;
		}

		return true;
	}

	/** Returns the language of this region's file. */
	public ELanguage getLanguage() {
		return language;
	}

	@Override
	public int hashCode() {
		// Equality ignores offsets and timestamps, so a region that moved but still has the same
		// path, id and content equals its old version; hashCode and equals must use the same
		// fields.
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
