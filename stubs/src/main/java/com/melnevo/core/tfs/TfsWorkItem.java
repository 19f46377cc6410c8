// Stand-in for the host engine's com.melnevo.core.tfs.TfsWorkItem (not part of this program): only the members this program calls.
package com.melnevo.core.tfs;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A work item (or a revision of one) of Azure DevOps / TFS: its id, fields and relations. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TfsWorkItem {

	/** The relation of a work item to its parent. */
	private static final String PARENT_RELATION = "System.LinkTypes.Hierarchy-Reverse";

	@JsonProperty("id")
	private String id;

	/** The fields by reference name; identity fields are objects with a display name. */
	@JsonProperty("fields")
	private Map<String, Object> fields = new HashMap<>();

	@JsonProperty("relations")
	private List<Relation> relations = new ArrayList<>();

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the fields by reference name, as text (identities by their display name). */
	public Map<String, String> getFields() {
		Map<String, String> texts = new HashMap<>();
		fields.keySet().forEach(name -> texts.put(name, getField(name)));
		return texts;
	}

	/** Returns the title. */
	public String getTitle() {
		return getField("System.Title");
	}

	/** Returns the state. */
	public String getStatus() {
		return getField("System.State");
	}

	/** Returns the display name of the person the work item is assigned to. */
	public String getAssignee() {
		return getField("System.AssignedTo");
	}

	/** Returns the display name of the person that created the work item. */
	public String getAuthor() {
		return getField("System.CreatedBy");
	}

	/** Returns the name of the project. */
	public String getProjectName() {
		return getField("System.TeamProject");
	}

	/** Returns the description, or (for bugs) the steps to reproduce if there is no description. */
	public String getDescriptionOrStepsToReproduce() {
		String description = getField("System.Description");
		if (description == null) {
			return getField("Microsoft.VSTS.TCM.ReproSteps");
		}
		return description;
	}

	/** Returns the time of creation (ms since the epoch), 0 if unknown. */
	public long getCreatedTimestamp() {
		return parseDate(getField("System.CreatedDate"));
	}

	/** Returns the time of the last change (ms since the epoch), 0 if unknown. */
	public long getUpdatedOnTimestamp() {
		return parseDate(getField("System.ChangedDate"));
	}

	/** Returns the id of the parent work item, {@code null} if there is none (or relations were not read). */
	public String getParentId() {
		String parent = getField("System.Parent");
		if (parent != null) {
			return parent;
		}
		for (Relation relation : relations) {
			if (PARENT_RELATION.equals(relation.rel) && relation.url != null) {
				return relation.url.substring(relation.url.lastIndexOf('/') + 1);
			}
		}
		return null;
	}

	private String getField(String referenceName) {
		Object value = fields.get(referenceName);
		if (value instanceof Map) {
			Object displayName = ((Map<?, ?>) value).get("displayName");
			return displayName == null ? null : displayName.toString();
		}
		return value == null ? null : value.toString();
	}

	private static long parseDate(String date) {
		if (date == null) {
			return 0;
		}
		return OffsetDateTime.parse(date).toInstant().toEpochMilli();
	}

	/** A relation to another work item. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	static class Relation {

		@JsonProperty("rel")
		private String rel;

		@JsonProperty("url")
		private String url;
	}
}
