/*
 * Describes one requirement code reference of one file that was added, removed or matched between
 * the merge base and the source head. It is built by the calculator and by Jackson through the
 * annotated constructor, and it is exported to TypeScript. For an added reference the calculator
 * sets only the source-side line number and entity; for a removed one, only the merge-base side.
 * The other side is left null, while both commits are always filled.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.engine.index.issue_reference.RequirementCodeReference;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes the difference of a requirement reference that is added, removed or changed.
 */
@ExportToTypeScript
public class RequirementReferenceDiff implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("uniformPath")
    private final String uniformPath;

    @JsonProperty("requirementId")
    private final String requirementId;

    /**
     * Null for references found only at the merge base, that is, removed references.
     */
    @Nullable
    @JsonProperty("commentLineNumberAtSource")
    private final Integer commentLineNumberAtSource;
    /**
     * Null for references found only at the source head, that is, added references.
     */
    @Nullable
    @JsonProperty("commentLineNumberAtMergeBase")
    private final Integer commentLineNumberAtMergeBase;

    @JsonProperty("sourceCommit")
    private final CommitDescriptor sourceCommit;
    @JsonProperty("mergeBaseCommit")
    private final CommitDescriptor mergeBaseCommit;

    /**
     * Null for removed references; an added reference carries the entity its comment refers to at
     * the source head.
     */
    @Nullable
    @JsonProperty("shallowEntityAtSource")
    private final RequirementCodeReference.ReferencedShallowEntity shallowEntityAtSource;
    @Nullable
    @JsonProperty("shallowEntityAtMergeBase")
    private final RequirementCodeReference.ReferencedShallowEntity shallowEntityAtMergeBase;

    /**
     * Line numbers and entities are both passed source first, then merge base. Each pair has one
     * type, so swapping them compiles but flips which side a reference belongs to.
     */
    @JsonCreator
    public RequirementReferenceDiff(
            @JsonProperty("uniformPath") String uniformPath, @JsonProperty("requirementId") String requirementId,
            @JsonProperty("commentLineNumberAtSource") Integer commentLineNumberAtSource,
            @JsonProperty("commentLineNumberAtMergeBase") Integer commentLineNumberAtMergeBase,
            @JsonProperty("sourceCommit") CommitDescriptor sourceCommit,
            @JsonProperty("mergeBaseCommit") CommitDescriptor mergeBaseCommit,
            @JsonProperty("shallowEntityAtSource")
                    RequirementCodeReference.ReferencedShallowEntity shallowEntityAtSource,
            @JsonProperty("shallowEntityAtMergeBase")
                    RequirementCodeReference.ReferencedShallowEntity shallowEntityAtMergeBase) {
        this.uniformPath = uniformPath;
        this.requirementId = requirementId;
        this.commentLineNumberAtSource = commentLineNumberAtSource;
        this.commentLineNumberAtMergeBase = commentLineNumberAtMergeBase;
        this.sourceCommit = sourceCommit;
        this.mergeBaseCommit = mergeBaseCommit;
        this.shallowEntityAtSource = shallowEntityAtSource;
        this.shallowEntityAtMergeBase = shallowEntityAtMergeBase;
    }

    public RequirementCodeReference.ReferencedShallowEntity getShallowEntityAtSource() {
        return shallowEntityAtSource;
    }

    public RequirementCodeReference.ReferencedShallowEntity getShallowEntityAtMergeBase() {
        return shallowEntityAtMergeBase;
    }
}
