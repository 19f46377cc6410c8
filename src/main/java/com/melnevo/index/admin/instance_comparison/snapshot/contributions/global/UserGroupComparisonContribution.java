/*
 * Records the user and group names of an instance and turns each list into a single comparison
 * value, "Users" or "Groups". The two instances are therefore compared on the whole list, not name
 * by name. User names are lower-cased when stored, while group names keep their case.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Global comparison contribution for users and groups.
 */
public class UserGroupComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String USERS_PROPERTY = "users";
	private static final String GROUPS_PROPERTY = "groups";

	/** The users (lower-cased). */
	@JsonProperty(USERS_PROPERTY)
	private final Set<String> users;

	/** The groups. */
	@JsonProperty(GROUPS_PROPERTY)
	private final Set<String> groups;

	/** Constructor. */
	@JsonCreator
	public UserGroupComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty(USERS_PROPERTY) Collection<String> users,
			@JsonProperty(GROUPS_PROPERTY) Collection<String> groups) {
		super(contributor);
		// Lower-casing merges names that differ only in case, so "Bob" and "bob" count as the same
		// user on both instances.
		this.users = CollectionUtils.mapToSet(users, String::toLowerCase);
		// Groups are copied as given, so a difference in case still counts as a difference.
		this.groups = new HashSet<>(groups);
	}

	@Override
	public Map<String, StringInstanceComparisonValue> getValues() {
		HashMap<String, StringInstanceComparisonValue> userGroupMap = new HashMap<>();

		// Sorting makes the joined text independent of set order, so equal sets give equal
		// strings. For example, {"bob", "alice"} becomes "alice\nbob".
		userGroupMap.put("Users",
				new StringInstanceComparisonValue("Users", StringUtils.concat(CollectionUtils.sort(users), "\n")));
		userGroupMap.put("Groups",
				new StringInstanceComparisonValue("Groups", StringUtils.concat(CollectionUtils.sort(groups), "\n")));
		return userGroupMap;
	}
}
