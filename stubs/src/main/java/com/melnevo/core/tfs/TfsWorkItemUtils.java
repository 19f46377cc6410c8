// Stand-in for the host engine's com.melnevo.core.tfs.TfsWorkItemUtils (not part of this program): only the members this program calls.
package com.melnevo.core.tfs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Utility methods for Azure DevOps / TFS work items. */
public class TfsWorkItemUtils {

	/**
	 * Returns the WIQL query for the work items of the types, in the projects (all if none given) and area paths
	 * (all if none given; with their sub areas if wanted), changed after the timestamp, selecting the fields.
	 */
	public static String createWiqlQueryString(long changedAfterTimestamp, Collection<String> projects,
			Collection<String> areaPaths, boolean includeSubAreas, Collection<String> workItemTypes,
			List<String> fields) {
		List<String> conditions = new ArrayList<>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		conditions.add("[System.ChangedDate] > '" + format.format(new Date(changedAfterTimestamp)) + "'");
		addInCondition(conditions, "[System.TeamProject] IN ", projects);
		addInCondition(conditions, "[System.WorkItemType] IN ", workItemTypes);
		if (!areaPaths.isEmpty()) {
			List<String> areaConditions = new ArrayList<>();
			for (String areaPath : areaPaths) {
				areaConditions.add("[System.AreaPath] " + (includeSubAreas ? "UNDER " : "= ") + quote(areaPath));
			}
			conditions.add("(" + String.join(" OR ", areaConditions) + ")");
		}
		List<String> columns = new ArrayList<>();
		for (String field : fields) {
			columns.add("[" + field + "]");
		}
		return "SELECT " + String.join(", ", columns) + " FROM WorkItems WHERE " + String.join(" AND ", conditions)
				+ " ORDER BY [System.ChangedDate] ASC";
	}

	/** Returns the link to the work item in the web UI. */
	public static String createWorkItemLink(String serverUrl, String id, String projectName) {
		String base = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
		if (projectName != null && !base.contains("/" + projectName + "/")) {
			base += projectName.replace(" ", "%20") + "/";
		}
		return base + "_workitems/edit/" + id;
	}

	private static void addInCondition(List<String> conditions, String prefix, Collection<String> values) {
		if (values == null || values.isEmpty()) {
			return;
		}
		List<String> quoted = new ArrayList<>();
		for (String value : values) {
			quoted.add(quote(value));
		}
		conditions.add(prefix + "(" + String.join(", ", quoted) + ")");
	}

	private static String quote(String value) {
		return "'" + value.replace("'", "''") + "'";
	}
}
