package com.melnevo.index.requirements_tracing.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference.ReferencedShallowEntity;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Aggregated details of a spec item reference on code (consisting of shallow entity, code reference and spec item).
 */
@ExportToTypeScript
public class SpecItemReferenceDiff implements Serializable {

	/** Property names of this class. */
	private static final String UNIFORM_PATH_PROPERTY_NAME = "uniformPath";
	/**
	 * These names are shared by field and constructor annotations so JSON written and read by
	 * Jackson uses the same keys.
	 */
	private static final String CHANGE_TYPE_PROPERTY_NAME = "changeType";
	private static final String TEST_UNIFORM_PATH_PROPERTY_NAME = "testUniformPath";
	private static final String SPEC_ITEM_ID_PROPERTY_NAME = "specItemId";
	private static final String COMMENT_LINE_NUMBER_AT_SOURCE_PROPERTY_NAME = "commentLineNumberAtSource";
	private static final String COMMENT_LINE_NUMBER_AT_MERGE_BASE_PROPERTY_NAME = "commentLineNumberAtMergeBase";
	private static final String SOURCE_COMMIT_PROPERTY_NAME = "sourceCommit";
	private static final String MERGE_BASE_COMMIT_PROPERTY_NAME = "mergeBaseCommit";
	private static final String SHALLOW_ENTITY_AT_SOURCE_PROPERTY_NAME = "shallowEntityAtSource";
	private static final String SHALLOW_ENTITY_AT_MERGE_BASE_PROPERTY_NAME = "shallowEntityAtMergeBase";
	private static final String TYPE_INFO_PROPERTY_NAME = "typeInfo";

	/**
	 * Change kind of a single spec item reference between merge base and source branch head.
	 */
	@ExportToTypeScript
	public enum ESpecItemCodeReferenceChangeType {
		/** The part of the shallow entity commented with the spec item has been added or its entire surrounding. */
		ADDED,
		/** The part of the shallow entity commented with the spec item also was changed and is still existing. */
		MODIFIED,
		/** The part of the shallow entity commented with the spec item has been removed or its entire surrounding. */
		REMOVED
	}

	/** ID. */
	private static final long serialVersionUID = 1L;

	/** The unique path in the current (non-test) outline tree at the source branch head. */
	@JsonProperty(UNIFORM_PATH_PROPERTY_NAME)
	private final String uniformPath;

	/** Type of the change as relevant for the {@link SpecItemCodeReference}. */
	@JsonProperty(CHANGE_TYPE_PROPERTY_NAME)
	private final ESpecItemCodeReferenceChangeType changeType;

	/** The unique path in the current test tree at the source branch head; can be <code>null</code>. */
	@JsonProperty(TEST_UNIFORM_PATH_PROPERTY_NAME)
	private @Nullable String testUniformPath;

	/** The ID of the spec item. */
	@JsonProperty(SPEC_ITEM_ID_PROPERTY_NAME)
	private final MelnevoIssueId specItemId;

	/**
	 * The line at which the comment on the component can be found at the HEAD of the source branch; can be
	 * <code>null</code>
	 */
	@JsonProperty(COMMENT_LINE_NUMBER_AT_SOURCE_PROPERTY_NAME)
	private final @Nullable Integer commentLineNumberAtSource;

	/**
	 * The line at which the comment on the component can be found at the merge base of the merge request; can be
	 * <code>null</code>
	 */
	@JsonProperty(COMMENT_LINE_NUMBER_AT_MERGE_BASE_PROPERTY_NAME)
	private final @Nullable Integer commentLineNumberAtMergeBase;

	/** An own commit descriptor containing the name and timestamp of the source branch head. */
	@JsonProperty(SOURCE_COMMIT_PROPERTY_NAME)
	private final CommitDescriptor sourceCommit;

	/** An own commit descriptor containing the name and timestamp of the merge base. */
	@JsonProperty(MERGE_BASE_COMMIT_PROPERTY_NAME)
	private final CommitDescriptor mergeBaseCommit;

	/** The shallow entity at the source branch commit */
	@JsonProperty(SHALLOW_ENTITY_AT_SOURCE_PROPERTY_NAME)
	private final @Nullable ReferencedShallowEntity shallowEntityAtSource;

	/** The shallow entity at the merge base commit */
	@JsonProperty(SHALLOW_ENTITY_AT_MERGE_BASE_PROPERTY_NAME)
	private final @Nullable ReferencedShallowEntity shallowEntityAtMergeBase;

	/** The spec item type info. */
	@JsonProperty(TYPE_INFO_PROPERTY_NAME)
	private final @Nullable MelnevoIssueTypeInfo typeInfo;

	/**
	 * Creates a new {@link SpecItemReferenceDiff} object.
	 */
	@JsonCreator
	public SpecItemReferenceDiff(@JsonProperty(UNIFORM_PATH_PROPERTY_NAME) String uniformPath,
								 @JsonProperty(SPEC_ITEM_ID_PROPERTY_NAME) MelnevoIssueId specItemId,
								 @JsonProperty(COMMENT_LINE_NUMBER_AT_SOURCE_PROPERTY_NAME) Integer commentLineNumberAtSource,
								 @JsonProperty(COMMENT_LINE_NUMBER_AT_MERGE_BASE_PROPERTY_NAME) Integer commentLineNumberAtMergeBase,
								 @JsonProperty(SOURCE_COMMIT_PROPERTY_NAME) CommitDescriptor sourceCommit,
								 @JsonProperty(MERGE_BASE_COMMIT_PROPERTY_NAME) CommitDescriptor mergeBaseCommit,
								 @JsonProperty(SHALLOW_ENTITY_AT_SOURCE_PROPERTY_NAME) ReferencedShallowEntity shallowEntityAtSource,
								 @JsonProperty(SHALLOW_ENTITY_AT_MERGE_BASE_PROPERTY_NAME) ReferencedShallowEntity shallowEntityAtMergeBase,
								 @JsonProperty(TEST_UNIFORM_PATH_PROPERTY_NAME) @Nullable String testUniformPath,
								 @JsonProperty(CHANGE_TYPE_PROPERTY_NAME) ESpecItemCodeReferenceChangeType changeType,
								 @JsonProperty(TYPE_INFO_PROPERTY_NAME) MelnevoIssueTypeInfo typeInfo) {
		// Only changeType decides which side is meaningful; an ADDED entry would have no
		// merge-base data and a REMOVED entry none at the source, which is why those values are
		// nullable.
		this.uniformPath = uniformPath;
		this.specItemId = specItemId;
		this.commentLineNumberAtSource = commentLineNumberAtSource;
		this.commentLineNumberAtMergeBase = commentLineNumberAtMergeBase;
		this.sourceCommit = sourceCommit;
		this.mergeBaseCommit = mergeBaseCommit;
		this.shallowEntityAtSource = shallowEntityAtSource;
		this.shallowEntityAtMergeBase = shallowEntityAtMergeBase;
		this.testUniformPath = testUniformPath;
		// A null test path stays null; otherwise it is stored in converted test id form, so the
		// serialized value may differ from the constructor argument.
		if (this.testUniformPath != null) {
			this.testUniformPath = TestUniformPathUtils.convertToTestId(testUniformPath);
		}
		this.changeType = changeType;
		this.typeInfo = typeInfo;
	}

	/**
	 * May return null, for example when the entity does not exist at the source head.
	 */
	public ReferencedShallowEntity getShallowEntityAtSource() {
		return shallowEntityAtSource;
	}

	/**
	 * May return null, for example when the entity does not exist at the merge base.
	 */
	public ReferencedShallowEntity getShallowEntityAtMergeBase() {
		return shallowEntityAtMergeBase;
	}

	public ESpecItemCodeReferenceChangeType getChangeType() {
		return changeType;
	}
}
