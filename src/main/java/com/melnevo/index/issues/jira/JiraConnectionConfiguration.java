package com.melnevo.index.issues.jira;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains information needed to connect to Jira and resolve custom fields.
 */
public class JiraConnectionConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Marks configurationId as unassigned; it may be assigned only once.
	 */
	private static final int NOT_SET = -1;

	/** The URL to the Jira instance. (Must end with slash!) */
	private final String url;
	/** The username to access Jira */
	private final String username;
	/** The password to access Jira */
	private String password;
	/** A list of String, each representing a cookie for Jira access. */
	private final List<String> cookieStringList = new ArrayList<>();
	/** Contains the Jira projects ids TS is configured to query. */
	private final Set<String> projects = new HashSet<>();
	/** Contains the Jira issue types TS is configured to query. */
	private final Set<String> issueTypes = new HashSet<>();
	/** Maps from custom field names to flags. */
	private final Map<String, Boolean> customFields = new HashMap<>();
	/** Resolved custom fields. Populated once by TS bug tracker synchronizer. */
	private final List<CustomJiraField> resolvedCustomJiraFields = new ArrayList<>();
	/** Resolved field types. Populated once by TS bug tracker synchronizer. */
	private final Map<String, EKeyedObjectType> resolvedFieldTypes = new HashMap<>();
	/** ID of the configuration in the authentication index. */
	private int configurationId = NOT_SET;

	/** Constructor. */
	public JiraConnectionConfiguration(String url, String username, String password,
			List<String> cookieStringList, Collection<String> projects, Collection<String> issueTypes,
			Map<String, Boolean> customFields) {
		this.url = StringUtils.ensureEndsWith(url, "/");
		this.username = username;
		this.password = password;
		this.cookieStringList.addAll(cookieStringList);
		this.projects.addAll(projects);
		this.issueTypes.addAll(issueTypes);
		this.customFields.putAll(customFields);
	}

	/** Getter of {@link JiraConnectionConfiguration#url}. */
	public String getUrl() {
		return url;
	}

	/** Getter of {@link JiraConnectionConfiguration#username}. */
	public String getUsername() {
		return username;
	}

	/** Getter of {@link JiraConnectionConfiguration#password}. */
	public String getPassword() {
		return password;
	}

	/** Getter of {@link JiraConnectionConfiguration#cookieStringList}. */
	public List<String> getCookieStringList() {
		return cookieStringList;
	}

	/** Getter of {@link JiraConnectionConfiguration#projects}. */
	public Set<String> getProjects() {
		return projects;
	}

	/** Getter of {@link JiraConnectionConfiguration#issueTypes}. */
	public Set<String> getIssueTypes() {
		return issueTypes;
	}

	/** Determines the configuration hash used for caching. */
	public MD5Digest getConfigurationHash() {
		MessageDigest digest = Digester.getMD5();

		// The password, the resolved fields and the configuration ID are not part of the hash, so
		// changing the password keeps the same cache key.
		String configurationCacheInput = buildConfigurationCacheInput();
		byte[] md5Input = StringUtils.stringToBytes(configurationCacheInput);

		digest.update(md5Input);
		return new MD5Digest(digest);
	}

	/** Creates a string representing configuration state relevant for configuration hashing. */
	@VisibleForTesting
	/* package */ String buildConfigurationCacheInput() {
		StringBuilder builder = new StringBuilder();
		// Collections are sorted before joining, so the same contents in any order give the same
		// hash.
		builder.append(url).append("|");
		builder.append(username).append("|");
		appendCollection(cookieStringList, builder);
		appendCollection(projects, builder);
		appendCollection(issueTypes, builder);
		// Entries are sorted by key to keep the output stable; the last "+" is removed, e.g.
		// {b=true, a=false} gives "a=false+b=true".
		customFields.entrySet().stream().sorted(Map.Entry.comparingByKey())
				.forEach(entry -> builder.append(entry.getKey()).append("=").append(entry.getValue()).append("+"));
		if (!customFields.isEmpty()) {
			builder.setLength(builder.length() - 1);
		}

		return builder.toString();
	}

	/**
	 * Joins the sorted items with "+" and ends with "|", so an empty collection contributes just
	 * "|"; e.g. [y, x] gives "x+y|".
	 */
	private void appendCollection(Collection<String> strings, StringBuilder builder) {
		strings.stream().sorted().forEach(s -> builder.append(s).append("+"));
		if (!strings.isEmpty()) {
			builder.setLength(builder.length() - 1);
		}
		builder.append("|");
	}

	/** Resolve the custom fields requested and determine their types. */
	public void fillMissingDataFromJira() throws BugTrackerException {
		// Must run first, because the field types lookup below includes the names of the resolved
		// custom fields.
		convertCustomFields();

		Set<String> fieldIds = new HashSet<>(JiraIssueParser.FIELDS);
		fieldIds.addAll(CustomJiraField.getNames(resolvedCustomJiraFields));
		resolvedFieldTypes.putAll(JiraClient.getFieldTypes(url, username, password, cookieStringList, fieldIds));
	}

	/**
	 * Initially fetches custom field info from JIRA, and stores it in
	 * {@link #resolvedCustomJiraFields}.
	 */
	private void convertCustomFields() throws BugTrackerException {
		// With no custom fields configured, Jira is not contacted at all.
		if (customFields.isEmpty()) {
			return;
		}

		try {
			Map<String, String> customFieldMapping = JiraClient.getCustomFieldMapping(url, username, password,
					cookieStringList);

			for (Map.Entry<String, Boolean> entry : customFields.entrySet()) {
				String customFieldName = entry.getKey();

				// "project" is skipped with a warning instead of failing, so the rest of the
				// fields still resolve.
				if (customFieldName.equals("project")) {
					LOGGER.warn(
							"It is not possible to select 'project' as a custom field, because it is reserved for the Jira project.");
					continue;
				}

				String customFieldId = customFieldMapping.get(entry.getKey());
				if (customFieldId == null) {
					// An unknown name aborts resolution of all fields; the exception is wrapped
					// again by the catch below.
					throw new BugTrackerException("Custom field does not exist: " + customFieldName);
				}

				resolvedCustomJiraFields
						.add(new CustomJiraField(customFieldName, customFieldId, entry.getValue()));
			}
		} catch (BugTrackerException e) {
			throw new BugTrackerException("Error during retrieving of custom fields", e);
		}
	}

	public void setConfigurationId(int configurationId) {
		// A second assignment fails the assertion, even when it repeats the same ID.
		CCSMAssert.isTrue(this.configurationId == NOT_SET, "May not set configurationId more than once!");
		this.configurationId = configurationId;
	}

	public int getConfigurationId() {
		return configurationId;
	}

	public Map<String, EKeyedObjectType> getResolvedFieldTypes() {
		return resolvedFieldTypes;
	}

	public List<CustomJiraField> getResolvedCustomJiraFields() {
		return resolvedCustomJiraFields;
	}

	/** Anonymizes the sensitive password field. */
	public void anonymizePassword() {
		// This cannot be undone, so any later Jira calls from this object use the masked value.
		password = "***";
	}
}
