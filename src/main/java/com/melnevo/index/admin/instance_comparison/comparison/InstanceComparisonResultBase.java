package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The result of comparing one part of two instances: the entries only the local instance has, those only the remote
 * instance has, and the differences of the entries both have.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = GlobalComparisonResult.class, name = "GlobalComparisonResult"),
		@JsonSubTypes.Type(value = ProjectComparisonResult.class, name = "ProjectComparisonResult") })
@ExportToTypeScript
public abstract class InstanceComparisonResultBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #name}. */
	protected static final String NAME_PROPERTY = "name";

	/** JSON property of {@link #localOnly}. */
	protected static final String LOCAL_ONLY_PROPERTY = "localOnly";

	/** JSON property of {@link #remoteOnly}. */
	protected static final String REMOTE_ONLY_PROPERTY = "remoteOnly";

	/** JSON property of {@link #diffs}. */
	protected static final String DIFFS_PROPERTY = "diffs";

	/** The name of the compared part (e.g. the contributor). */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The entries only the local instance has. */
	@JsonProperty(LOCAL_ONLY_PROPERTY)
	private final ArrayList<InstanceComparisonDiffEntry> localOnly;

	/** The entries only the remote instance has. */
	@JsonProperty(REMOTE_ONLY_PROPERTY)
	private final ArrayList<InstanceComparisonDiffEntry> remoteOnly;

	/** The differences of the entries both instances have. */
	@JsonProperty(DIFFS_PROPERTY)
	private final ArrayList<InstanceComparisonDiffEntry> diffs;

	/** Constructor. */
	protected InstanceComparisonResultBase(String name, List<InstanceComparisonDiffEntry> localOnly,
			List<InstanceComparisonDiffEntry> remoteOnly, List<InstanceComparisonDiffEntry> diffs) {
		// The name is stored as given and is not checked for null.
		this.name = name;
		// The lists are copied into ArrayLists. The fields have a concrete serializable type, and
		// the caller's later changes do not reach this result. A null list throws
		// NullPointerException.
		this.localOnly = new ArrayList<>(localOnly);
		this.remoteOnly = new ArrayList<>(remoteOnly);
		this.diffs = new ArrayList<>(diffs);
	}

	/** Returns whether the instances do not differ in this part. */
	@JsonIgnore
	public boolean isEmpty() {
		// The name is not considered, so a result with a name but no entries counts as empty.
		// @JsonIgnore keeps Jackson from writing this getter as an "empty" property.
		return localOnly.isEmpty() && remoteOnly.isEmpty() && diffs.isEmpty();
	}
}
