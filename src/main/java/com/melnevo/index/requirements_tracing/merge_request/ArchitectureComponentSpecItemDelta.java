/*
 * Holds, for one architecture component touched by a merge request, the changed files, their
 * change types, the component's spec item mapping and the spec items it matched, as an immutable
 * value that Jackson can write and read back. Each field annotation and the matching constructor
 * parameter use the same property-name constant, so a property is renamed for writing and reading
 * at once by changing one constant. Only the matched type infos have a getter; the other values
 * travel through the JSON properties.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Represents spec item matches for changed tokens for a given architecture component. */
@ExportToTypeScript
public class ArchitectureComponentSpecItemDelta implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each name is used twice, on the field and on the creator parameter, so keeping it in one
     * constant ensures both always name the same JSON property.
     */
    private static final String ARCHITECTURE_NAME_JSON_PROPERTY_NAME = "architectureName";
    private static final String COMPONENT_NAME_JSON_PROPERTY_NAME = "componentName";
    private static final String FILE_UNIFORM_PATHS_JSON_PROPERTY_NAME = "fileUniformPaths";
    private static final String FILE_CHANGE_TYPES_JSON_PROPERTY_NAME = "fileChangeTypes";
    private static final String SPEC_ITEM_MAPPING_JSON_PROPERTY_NAME = "specItemMapping";
    private static final String MATCHED_SPEC_ITEM_TYPE_INFOS_JSON_PROPERTY_NAME = "matchedSpecItemTypeInfos";
    private static final String MATCHED_SPEC_ITEM_COUNT_JSON_PROPERTY_NAME = "matchedSpecItemCount";

    @JsonProperty(ARCHITECTURE_NAME_JSON_PROPERTY_NAME)
    private final String architectureName;

    @JsonProperty(COMPONENT_NAME_JSON_PROPERTY_NAME)
    private final String componentName;

    /**
     * Uniform paths of changed files matched to the component, in the order of the churn infos; a
     * path is added once per matching churn entry, so repeats are possible.
     */
    @JsonProperty(FILE_UNIFORM_PATHS_JSON_PROPERTY_NAME)
    private final List<String> fileUniformPaths;

    /**
     * One set for all files together, so it does not tell which file had which change type.
     */
    @JsonProperty(FILE_CHANGE_TYPES_JSON_PROPERTY_NAME)
    private final Set<ERepositoryChangeType> fileChangeTypes;

    @JsonProperty(SPEC_ITEM_MAPPING_JSON_PROPERTY_NAME)
    private final String specItemMapping;

    @JsonProperty(MATCHED_SPEC_ITEM_TYPE_INFOS_JSON_PROPERTY_NAME)
    private final Set<MelnevoIssueTypeInfo> matchedSpecItemTypeInfos;

    /**
     * Size of the matched spec item list, so it can exceed the size of the type info set, which
     * collapses equal type infos.
     */
    @JsonProperty(MATCHED_SPEC_ITEM_COUNT_JSON_PROPERTY_NAME)
    private final int matchedSpecItemCount;

    /** Constructor */
    @JsonCreator
    public ArchitectureComponentSpecItemDelta(
            @JsonProperty(ARCHITECTURE_NAME_JSON_PROPERTY_NAME) String architectureName,
            @JsonProperty(COMPONENT_NAME_JSON_PROPERTY_NAME) String componentName,
            @JsonProperty(FILE_UNIFORM_PATHS_JSON_PROPERTY_NAME) List<String> fileUniformPaths,
            @JsonProperty(FILE_CHANGE_TYPES_JSON_PROPERTY_NAME) Set<ERepositoryChangeType> fileChangeTypes,
            @JsonProperty(SPEC_ITEM_MAPPING_JSON_PROPERTY_NAME) String specItemMapping,
            @JsonProperty(MATCHED_SPEC_ITEM_TYPE_INFOS_JSON_PROPERTY_NAME) Set<MelnevoIssueTypeInfo> matchedSpecItemTypeInfos,
            @JsonProperty(MATCHED_SPEC_ITEM_COUNT_JSON_PROPERTY_NAME) int matchedSpecItemCount) {
        // The collections are kept as passed in, without copying, so changes the caller makes
        // later show through this object.
        this.architectureName = architectureName;
        this.componentName = componentName;
        this.fileUniformPaths = fileUniformPaths;
        this.fileChangeTypes = fileChangeTypes;
        this.specItemMapping = specItemMapping;
        this.matchedSpecItemTypeInfos = matchedSpecItemTypeInfos;
        this.matchedSpecItemCount = matchedSpecItemCount;
    }

    /** @return the spec item types matched by this architecture spec item mapper entry */
    public Set<MelnevoIssueTypeInfo> getMatchedSpecItemTypeInfos() {
        return matchedSpecItemTypeInfos;
    }
}
