package com.melnevo.index.migration.permissions_v62;

/** Migration-local copy of the base class of roles of version 62: name, description and whether users may change it. */
public abstract class UnmigratedV62RoleBase implements UnmigratedV62IRole {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The name shown to users. */
	private final String readableName;

	/** The description. */
	public final String description;

	/** Whether users may change the role. */
	private final boolean mutable;

	/** Creates the role. */
	protected UnmigratedV62RoleBase(String readableName, String description, boolean mutable) {
		// Stored as given, without null checks. Field names stay fixed because Java serialization
		// matches stored fields by name.
		this.readableName = readableName;
		this.description = description;
		this.mutable = mutable;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	/** Returns whether users may change the role. */
	public boolean isMutable() {
		return mutable;
	}
}
