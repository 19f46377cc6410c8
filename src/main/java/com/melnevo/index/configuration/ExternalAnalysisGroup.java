package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A group of findings of an external analysis tool: the finding type ids matching one of its regular expressions. */
public class ExternalAnalysisGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the group. */
	@JsonProperty("groupName")
	private String groupName;

	/** Regular expressions of the type ids of the findings in the group. */
	@JsonProperty("mapping")
	private List<String> mapping = new ArrayList<>();

	/** Returns the name of the group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns whether the finding type id belongs to the group. */
	public boolean contains(String findingTypeId) {
		// String.matches needs the whole type id to match one pattern. An empty mapping matches
		// nothing, and a null id throws even then.
		return mapping.stream().anyMatch(findingTypeId::matches);
	}
}
