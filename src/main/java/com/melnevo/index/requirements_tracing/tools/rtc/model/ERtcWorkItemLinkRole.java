package com.melnevo.index.requirements_tracing.tools.rtc.model;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The RTC work item link types that can be imported as links between specification items. Each link type has a
 * readable name (used in the connector configuration), its type id (the name of the auditable link in RTC) and the
 * role names of the linked item, seen from the source and from the target of the link.
 */
public enum ERtcWorkItemLinkRole {

	/** Parent/child link: its source is the child, its target the parent. */
	PARENT("Parent", "com.ibm.team.workitem.linktype.parentworkitem", "Parent", "Child"),

	/** Related link: the same role from both ends. */
	RELATED("Related", "com.ibm.team.workitem.linktype.relatedworkitem", "Related", "Related");

	/** The name of the link type in the connector configuration. */
	private final String readableLinkRole;

	/** The RTC link type id (the name of an auditable link). */
	private final String type;

	/** The role of the link's target, seen from its source. */
	private final String linkRoleName;

	/** The role of the link's source, seen from its target. */
	private final String oppositeLinkRoleName;

	ERtcWorkItemLinkRole(String readableLinkRole, String type, String linkRoleName, String oppositeLinkRoleName) {
		this.readableLinkRole = readableLinkRole;
		this.type = type;
		this.linkRoleName = linkRoleName;
		// For RELATED both role names are "Related", so the role reads the same from either end of
		// the link.
		this.oppositeLinkRoleName = oppositeLinkRoleName;
	}

	/** Returns the name of the link type in the connector configuration. */
	public String getReadableLinkRole() {
		return readableLinkRole;
	}

	/** Returns the role of the link's target, seen from its source. */
	public String getLinkRoleName() {
		return linkRoleName;
	}

	/** Returns the role of the link's source, seen from its target. */
	public String getOppositeLinkRoleName() {
		return oppositeLinkRoleName;
	}

	/** Returns the link role with the given RTC link type id, or {@code null} if there is none. */
	public static @Nullable ERtcWorkItemLinkRole fromType(String type) {
		for (ERtcWorkItemLinkRole linkRole : values()) {
			// The type field is never null, so a null argument matches nothing and the method
			// returns null instead of throwing.
			if (linkRole.type.equals(type)) {
				return linkRole;
			}
		}
		return null;
	}

	/**
	 * Returns the RTC link type id of the link role with the given readable name, or {@code null} if there is none.
	 */
	public static @Nullable String getTypeForReadableLinkRole(String readableLinkRole) {
		for (ERtcWorkItemLinkRole linkRole : values()) {
			// The comparison is exact and case-sensitive: "Parent" finds PARENT, while "parent"
			// finds nothing and returns null.
			if (linkRole.readableLinkRole.equals(readableLinkRole)) {
				return linkRole.type;
			}
		}
		return null;
	}
}
