// Stand-in for the host engine's GitHub app client library (com.melnevo.core.authenticate.github; not part of this program): the repositories an installation may access.
package com.melnevo.core.authenticate.github.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The repositories a GitHub app installation may access. */
public class InstallationRepositories {

	/** The repositories. */
	private final List<InstallationRepository> repositories = new ArrayList<>();

	/** Constructor. */
	public InstallationRepositories(List<InstallationRepository> repositories) {
		this.repositories.addAll(repositories);
	}

	/** Returns the repository of the name (ignoring case, as GitHub does), if the installation may access it. */
	public Optional<InstallationRepository> getRepositoryByName(String name) {
		return repositories.stream().filter(repository -> repository.getName().equalsIgnoreCase(name)).findFirst();
	}
}
