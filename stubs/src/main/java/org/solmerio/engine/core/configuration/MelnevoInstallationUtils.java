// Stand-in for the host engine's org.solmerio.engine.core.configuration.MelnevoInstallationUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.core.configuration;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Optional;

/** Helpers for the installation of the server. */
public class MelnevoInstallationUtils {

	private MelnevoInstallationUtils() {
		// static helpers only
	}

	/**
	 * Returns the installation directory: the directory holding the server's code (the folder of its jar, or its
	 * classes folder); empty if it cannot be determined.
	 */
	public static Optional<Path> getInstallationDirectory() {
		CodeSource codeSource = MelnevoInstallationUtils.class.getProtectionDomain().getCodeSource();
		if (codeSource == null || codeSource.getLocation() == null) {
			return Optional.empty();
		}
		try {
			Path location = Paths.get(codeSource.getLocation().toURI());
			return Optional.ofNullable(location.toFile().isFile() ? location.getParent() : location);
		} catch (URISyntaxException | IllegalArgumentException e) {
			return Optional.empty();
		}
	}
}
