package com.melnevo.index.architecture.external;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The commit info of an external architecture upload: who uploaded with which message, the uploaded architectures
 * (the uniform paths and, at the same index, the architecture contents) and the paths of deleted architectures.
 */
public class ArchitectureUploadInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The user who uploaded. */
	private final String username;

	/** The upload message. */
	private final String message;

	/** The uniform paths of the uploaded architectures. */
	private final List<String> uniformPaths;

	/** The contents of the uploaded architectures, in the order of the paths. */
	private final List<String> architectures;

	/** The uniform paths of the deleted architectures. */
	private final List<String> deletedArchitectures;

	/** Constructor. */
	public ArchitectureUploadInfo(String username, String message, List<String> uniformPaths,
			List<String> architectures, List<String> deletedArchitectures) {
		this.username = username;
		this.message = message;
		// Path i belongs to architecture content i, so both lists must have the same length. The
		// persister reads getArchitectures().get(i) for every path.
		this.uniformPaths = new ArrayList<>(uniformPaths);
		this.architectures = new ArrayList<>(architectures);
		this.deletedArchitectures = new ArrayList<>(deletedArchitectures);
	}

	/** Returns the user who uploaded. */
	public String getUsername() {
		return username;
	}

	/** Returns the upload message. */
	public String getMessage() {
		return message;
	}

	/** Returns the uniform paths of the uploaded architectures. */
	public List<String> getUniformPaths() {
		return Collections.unmodifiableList(uniformPaths);
	}

	/** Returns the contents of the uploaded architectures, in the order of the paths. */
	public List<String> getArchitectures() {
		return Collections.unmodifiableList(architectures);
	}

	/** Returns the uniform paths of the deleted architectures. */
	public List<String> getDeletedArchitectures() {
		return Collections.unmodifiableList(deletedArchitectures);
	}
}
