package com.melnevo.index.requirements_tracing.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes how the requirement references of a merge request differ from those at the merge base.
 */
@ExportToTypeScript
public class ImpactedRequirementsDelta implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The requirement references which have been added by the merge request. */
    @JsonProperty("addedRequirementReferences")
    private List<RequirementReferenceDiff> addedRequirementReferences = new ArrayList<>();

    /** The requirement references which have been removed by the merge request. */
    @JsonProperty("removedRequirementReferences")
    private List<RequirementReferenceDiff> removedRequirementReferences = new ArrayList<>();

    /**
     * The requirement references in the code which are changed but not added or removed.
     */
    @JsonProperty("requirementReferencesInChangedCode")
    private List<RequirementReferenceDiff> requirementReferencesInChangedCode = new ArrayList<>();

    @JsonCreator
    public ImpactedRequirementsDelta(
            @JsonProperty("addedRequirementReferences") List<RequirementReferenceDiff> addedRequirementReferences,
            @JsonProperty("removedRequirementReferences") List<RequirementReferenceDiff> removedRequirementReferences,
            @JsonProperty("requirementReferencesInChangedCode")
                    List<RequirementReferenceDiff> requirementReferencesInChangedCode) {
        // The lists are stored as passed, without copying, so the caller's lists and this object
        // share later changes; a null argument stays null rather than falling back to the empty
        // list.
        this.addedRequirementReferences = addedRequirementReferences;
        this.removedRequirementReferences = removedRequirementReferences;
        this.requirementReferencesInChangedCode = requirementReferencesInChangedCode;
    }

    /**
     * Leaves all three lists empty, which is the result when no affected path holds a requirement
     * reference.
     */
    public ImpactedRequirementsDelta() { }

    /**
     * The returned list is the internal one, so changes through it alter this delta.
     */
    public List<RequirementReferenceDiff> getAddedRequirementReferences() {
        return addedRequirementReferences;
    }
    public List<RequirementReferenceDiff> getRemovedRequirementReferences() {
        return removedRequirementReferences;
    }
    public List<RequirementReferenceDiff> getRequirementReferencesInChangedCode() {
        return requirementReferencesInChangedCode;
    }
}
