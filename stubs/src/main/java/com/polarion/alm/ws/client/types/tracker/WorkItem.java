// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.tracker.WorkItem (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.User;
import java.util.Calendar;

/** A work item, with the fields that were requested filled. */
public class WorkItem implements java.io.Serializable {

	/**
	 * Work items are compared by identity here, since there is no equals or hashCode, so two
	 * copies of one item never match in a set or map; Axis-generated beans compare all their
	 * fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The id. */
	private String id;

	/** The uri. */
	private String uri;

	/** The type. */
	private EnumOptionId type;

	/** The title. */
	private String title;

	/** The description. */
	private Text description;

	/** The author. */
	private User author;

	/** The assignee. */
	private User[] assignee;

	/** The created. */
	private Calendar created;

	/** The updated. */
	private Calendar updated;

	/** The status. */
	private EnumOptionId status;

	/** The severity. */
	private EnumOptionId severity;

	/** The resolution. */
	private EnumOptionId resolution;

	/** The categories. */
	private Category[] categories;

	/** The linkedWorkItems. */
	private LinkedWorkItem[] linkedWorkItems;

	/** The linkedWorkItemsDerived. */
	private LinkedWorkItem[] linkedWorkItemsDerived;

	/** The customFields. */
	private Custom[] customFields;

	/** The moduleURI. */
	private String moduleURI;

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(String id) {
		this.id = id;
	}

	/** Returns the uri. */
	public String getUri() {
		return uri;
	}

	/** Sets the uri. */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/** Returns the type. */
	public EnumOptionId getType() {
		return type;
	}

	/** Sets the type. */
	public void setType(EnumOptionId type) {
		this.type = type;
	}

	/** Returns the title. */
	public String getTitle() {
		return title;
	}

	/** Sets the title. */
	public void setTitle(String title) {
		this.title = title;
	}

	/** Returns the description. */
	public Text getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(Text description) {
		this.description = description;
	}

	/** Returns the author. */
	public User getAuthor() {
		return author;
	}

	/** Sets the author. */
	public void setAuthor(User author) {
		this.author = author;
	}

	/** Returns the assignee. */
	public User[] getAssignee() {
		return assignee;
	}

	/** Sets the assignee. */
	public void setAssignee(User[] assignee) {
		this.assignee = assignee;
	}

	/** Returns the created. */
	public Calendar getCreated() {
		return created;
	}

	/** Sets the created. */
	public void setCreated(Calendar created) {
		this.created = created;
	}

	/** Returns the updated. */
	public Calendar getUpdated() {
		return updated;
	}

	/** Sets the updated. */
	public void setUpdated(Calendar updated) {
		this.updated = updated;
	}

	/** Returns the status. */
	public EnumOptionId getStatus() {
		return status;
	}

	/** Sets the status. */
	public void setStatus(EnumOptionId status) {
		this.status = status;
	}

	/** Returns the severity. */
	public EnumOptionId getSeverity() {
		return severity;
	}

	/** Sets the severity. */
	public void setSeverity(EnumOptionId severity) {
		this.severity = severity;
	}

	/** Returns the resolution. */
	public EnumOptionId getResolution() {
		return resolution;
	}

	/** Sets the resolution. */
	public void setResolution(EnumOptionId resolution) {
		this.resolution = resolution;
	}

	/** Returns the categories. */
	public Category[] getCategories() {
		return categories;
	}

	/** Sets the categories. */
	public void setCategories(Category[] categories) {
		this.categories = categories;
	}

	/** Returns the linkedWorkItems. */
	public LinkedWorkItem[] getLinkedWorkItems() {
		return linkedWorkItems;
	}

	/** Sets the linkedWorkItems. */
	public void setLinkedWorkItems(LinkedWorkItem[] linkedWorkItems) {
		this.linkedWorkItems = linkedWorkItems;
	}

	/** Returns the linkedWorkItemsDerived. */
	public LinkedWorkItem[] getLinkedWorkItemsDerived() {
		return linkedWorkItemsDerived;
	}

	/** Sets the linkedWorkItemsDerived. */
	public void setLinkedWorkItemsDerived(LinkedWorkItem[] linkedWorkItemsDerived) {
		this.linkedWorkItemsDerived = linkedWorkItemsDerived;
	}

	/** Returns the customFields. */
	public Custom[] getCustomFields() {
		return customFields;
	}

	/** Sets the customFields. */
	public void setCustomFields(Custom[] customFields) {
		this.customFields = customFields;
	}

	/** Returns the moduleURI. */
	public String getModuleURI() {
		return moduleURI;
	}

	/** Sets the moduleURI. */
	public void setModuleURI(String moduleURI) {
		this.moduleURI = moduleURI;
	}
}
