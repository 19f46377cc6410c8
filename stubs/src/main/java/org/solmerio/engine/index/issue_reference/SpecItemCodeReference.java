// Stand-in for the host engine's org.solmerio.engine.index.issue_reference.SpecItemCodeReference (not part of this program): only the members this program calls.
package org.solmerio.engine.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A reference from code to a spec item: the file, the code entity (as parsed with and without preprocessing) the
 * referencing comment belongs to, the comment's offset and the region of the mention, the comment's line and, for a
 * reference from a test, the test's uniform path.
 */
public class SpecItemCodeReference implements Serializable, Comparable<SpecItemCodeReference> {

	private static final long serialVersionUID = 1L;

	/** Orders references by file, comment line and offset of the mention. */
	private static final Comparator<SpecItemCodeReference> ORDER = Comparator
			.comparing(SpecItemCodeReference::getUniformPath)
			.thenComparingInt(SpecItemCodeReference::getCommentLineNumber)
			.thenComparingInt(reference -> reference.commentOffsetAndRegion.getFirst())
			.thenComparing(reference -> reference.commentOffsetAndRegion.getSecond());

	/** The uniform path of the referencing file. */
	private final String uniformPath;

	/** The referenced entity (parsed after preprocessing). */
	private final ReferencedShallowEntity referencedShallowEntity;

	/** The referenced entity parsed without preprocessing. */
	private final ReferencedShallowEntity referencedNonPreprocessedShallowEntity;

	/** The offset of the comment and the region of the mention. */
	private final Pair<Integer, OffsetBasedRegion> commentOffsetAndRegion;

	/** The line of the comment. */
	private final int commentLineNumber;

	/** The uniform path of the referencing test, or {@code null}. */
	private final @Nullable String testUniformPath;

	/** Creates the reference. */
	public SpecItemCodeReference(String uniformPath, ReferencedShallowEntity referencedShallowEntity,
			ReferencedShallowEntity referencedNonPreprocessedShallowEntity,
			Pair<Integer, OffsetBasedRegion> commentOffsetAndRegion, int commentLineNumber,
			@Nullable String testUniformPath) {
		this.uniformPath = uniformPath;
		this.referencedShallowEntity = referencedShallowEntity;
		this.referencedNonPreprocessedShallowEntity = referencedNonPreprocessedShallowEntity;
		this.commentOffsetAndRegion = commentOffsetAndRegion;
		this.commentLineNumber = commentLineNumber;
		this.testUniformPath = testUniformPath;
	}

	/** Returns the uniform path of the referencing file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the referenced entity (parsed after preprocessing). */
	public ReferencedShallowEntity getReferencedShallowEntity() {
		return referencedShallowEntity;
	}

	/** Returns the referenced entity parsed without preprocessing. */
	public ReferencedShallowEntity getReferencedNonPreprocessedShallowEntity() {
		return referencedNonPreprocessedShallowEntity;
	}

	/** Returns the line of the comment. */
	public int getCommentLineNumber() {
		return commentLineNumber;
	}

	/** Returns the uniform path of the referencing test, or {@code null}. */
	public @Nullable String getTestUniformPath() {
		return testUniformPath;
	}

	/** Returns whether the reference is made from a test. */
	public boolean isTestReference() {
		return testUniformPath != null;
	}

	@Override
	public int compareTo(SpecItemCodeReference other) {
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SpecItemCodeReference)) {
			return false;
		}
		SpecItemCodeReference other = (SpecItemCodeReference) o;
		return commentLineNumber == other.commentLineNumber && uniformPath.equals(other.uniformPath)
				&& Objects.equals(referencedShallowEntity, other.referencedShallowEntity)
				&& Objects.equals(referencedNonPreprocessedShallowEntity, other.referencedNonPreprocessedShallowEntity)
				&& commentOffsetAndRegion.equals(other.commentOffsetAndRegion)
				&& Objects.equals(testUniformPath, other.testUniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, referencedShallowEntity, commentOffsetAndRegion, commentLineNumber,
				testUniformPath);
	}

	/** The part of a shallow entity a reference keeps: its name, position and the texts of its start tokens. */
	public static class ReferencedShallowEntity implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The name of the entity, or {@code null}. */
		@JsonProperty("name")
		private final @Nullable String name;

		/** The offset of the first character. */
		@JsonProperty("startOffset")
		private final int startOffset;

		/** The offset of the last character. */
		@JsonProperty("endOffset")
		private final int endOffset;

		/** The first line. */
		@JsonProperty("startLine")
		private final int startLine;

		/** The last line. */
		@JsonProperty("endLine")
		private final int endLine;

		/** The texts of the entity's own start tokens. */
		@JsonProperty("startTokenTexts")
		private final List<String> startTokenTexts;

		/** Creates the entity. */
		@JsonCreator
		public ReferencedShallowEntity(@JsonProperty("name") @Nullable String name,
				@JsonProperty("startOffset") int startOffset, @JsonProperty("endOffset") int endOffset,
				@JsonProperty("startLine") int startLine, @JsonProperty("endLine") int endLine,
				@JsonProperty("startTokenTexts") List<String> startTokenTexts) {
			this.name = name;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.startLine = startLine;
			this.endLine = endLine;
			this.startTokenTexts = startTokenTexts;
		}

		/** Creates the referenced entity from a shallow entity. */
		public static ReferencedShallowEntity fromShallowEntity(ShallowEntity entity) {
			return new ReferencedShallowEntity(entity.getName(), entity.getStartOffset(), entity.getEndOffset(),
					entity.getStartLine(), entity.getEndLine(), CollectionUtils.map(entity.ownStartTokens(), IToken::getText));
		}

		/** Returns the name, or {@code null}. */
		public @Nullable String getName() {
			return name;
		}

		/** Returns the offset of the first character. */
		public int getStartOffset() {
			return startOffset;
		}

		/** Returns the offset of the last character. */
		public int getEndOffset() {
			return endOffset;
		}

		/** Returns the first line. */
		public int getStartLine() {
			return startLine;
		}

		/** Returns the last line. */
		public int getEndLine() {
			return endLine;
		}

		/** Returns the texts of the entity's own start tokens. */
		public List<String> getStartTokenTexts() {
			return startTokenTexts;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ReferencedShallowEntity)) {
				return false;
			}
			ReferencedShallowEntity other = (ReferencedShallowEntity) o;
			return startOffset == other.startOffset && endOffset == other.endOffset && startLine == other.startLine
					&& endLine == other.endLine && Objects.equals(name, other.name)
					&& startTokenTexts.equals(other.startTokenTexts);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, startOffset, endOffset, startLine, endLine, startTokenTexts);
		}
	}
}
