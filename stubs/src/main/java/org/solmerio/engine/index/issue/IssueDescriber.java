// Stand-in for the host engine's org.solmerio.engine.index.issue.IssueDescriber (not part of this program): only the members this program calls.
package org.solmerio.engine.index.issue;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase;

/**
 * Describes issues for the issue history indexes: the fields every issue has are default keys, the additional fields
 * of an issue are keys too.
 *
 * @param <T>
 *            the type of the issues.
 */
public class IssueDescriber<T extends MelnevoIssue> extends KeyedObjectDescriberBase<T> {

	/** Creates the describer with the default keys of issues. */
	public IssueDescriber() {
		addDefault("id", issue -> issue.getId().getExternalId());
		addDefault("connector", issue -> issue.getId().getConnectorId());
		addDefault("subject", MelnevoIssue::getSubject);
		addDefault("assignee", MelnevoIssue::getAssignee);
		addDefault("author", MelnevoIssue::getAuthor);
		addDefault("description", MelnevoIssue::getDescription);
		addDefault("created", MelnevoIssue::getCreated);
		addDefault("updated", MelnevoIssue::getUpdated);
		addDefault("status", MelnevoIssue::getStatus);
		addDefault("closed", MelnevoIssue::isClosed);
		addDefault("url", MelnevoIssue::getUrl);
		addDefault("parent", MelnevoIssue::getParentId);
		addFieldTypeMappings(Map.of("created", EKeyedObjectType.DATE, "updated", EKeyedObjectType.DATE));
	}

	/** Adds a default key read by the accessor; objects are ordered by its value (missing values first). */
	private <V extends Comparable<? super V>> void addDefault(String key, Function<T, V> accessor) {
		defaultValueDescriber.put(key, new ValueDescriber<>(this, accessor,
				Comparator.comparing(accessor, Comparator.nullsFirst(Comparator.naturalOrder()))));
	}

	@Override
	public String getId(T issue) {
		return issue.getIdAsString();
	}

	/** Returns the default keys and the names of the additional fields of the issue. */
	@Override
	public List<String> getKeys(T issue) {
		List<String> keys = super.getKeys(issue);
		for (String name : issue.getAdditionalFieldNames()) {
			if (!keys.contains(name)) {
				keys.add(name);
			}
		}
		return keys;
	}

	/** Returns the accessor of a default key, or else of the additional field of that name. */
	@Override
	public Function<T, String> getValueAccessor(String key) {
		if (defaultValueDescriber.containsKey(key)) {
			return super.getValueAccessor(key);
		}
		return issue -> issue.getAdditionalFieldValue(key);
	}

	/** Orders issue ids by their internal id. */
	public static class IssueIdComparator implements Comparator<MelnevoIssueId>, Serializable {

		private static final long serialVersionUID = 1L;

		/** The instance. */
		public static final IssueIdComparator INSTANCE = new IssueIdComparator();

		@Override
		public int compare(MelnevoIssueId first, MelnevoIssueId second) {
			return first.compareTo(second);
		}
	}
}
