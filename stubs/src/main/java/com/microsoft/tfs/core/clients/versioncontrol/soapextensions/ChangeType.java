// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ChangeType (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** What a change did to an item: a combination of flags. */
public final class ChangeType {

	/** The item was added. */
	public static final ChangeType ADD = new ChangeType(1);

	/** The item's content was changed. */
	public static final ChangeType EDIT = new ChangeType(2);

	/** The item was deleted. */
	public static final ChangeType DELETE = new ChangeType(4);

	/** The item was renamed (moved). */
	public static final ChangeType RENAME = new ChangeType(8);

	/** The item was branched (copied) from another path. */
	public static final ChangeType BRANCH = new ChangeType(16);

	/** A deleted item was restored. */
	public static final ChangeType UNDELETE = new ChangeType(32);

	/** The flags. */
	private final int flags;

	private ChangeType(int flags) {
		this.flags = flags;
	}

	/** Returns the change type with the flags of this one and the other. */
	public ChangeType combine(ChangeType other) {
		return new ChangeType(flags | other.flags);
	}

	/** Returns whether all flags of the other change type are set in this one. */
	public boolean contains(ChangeType other) {
		return (flags & other.flags) == other.flags;
	}
}
