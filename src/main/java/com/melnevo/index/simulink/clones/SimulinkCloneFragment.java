package com.melnevo.index.simulink.clones;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * A fragment of a Simulink model for clone detection: one, two or three connected blocks of a subsystem and the hash of
 * their normalized form. Fragments with equal hashes are clone candidates.
 */
public class SimulinkCloneFragment implements Serializable {

	/**
	 * Fragments are stored serialized in SimulinkCloneFragmentIndex. Incompatible field changes
	 * may make stored fragments unreadable under this unchanged UID.
	 */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the model. */
	private final String uniformPath;

	/** The id of the subsystem holding the blocks. */
	private final String parentId;

	/** The names of the blocks. */
	private final ArrayList<String> blockNames;

	/** The hash of the normalized blocks. */
	private final MD5Digest hash;

	/** Constructor. */
	public SimulinkCloneFragment(String uniformPath, String parentId, List<String> blockNames, MD5Digest hash) {
		this.uniformPath = uniformPath;
		this.parentId = parentId;
		// The names are copied into an ArrayList. The field then has a serializable type, and
		// later changes to the argument list do not reach it.
		this.blockNames = new ArrayList<>(blockNames);
		this.hash = hash;
	}

	/** Returns the uniform path of the model. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the id of the subsystem holding the blocks. */
	public String getParentId() {
		return parentId;
	}

	/** Returns the names of the blocks. */
	public List<String> getBlockNames() {
		// Callers get a read-only view, so the stored names cannot be changed through it.
		return Collections.unmodifiableList(blockNames);
	}

	/** Returns the hash of the normalized blocks. */
	public MD5Digest getHash() {
		return hash;
	}
}
