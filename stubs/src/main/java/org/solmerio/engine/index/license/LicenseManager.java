// Stand-in for the host engine's org.solmerio.engine.index.license.LicenseManager (not part of this program): only the members this program calls.
package org.solmerio.engine.index.license;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;

/**
 * Answers which features the installed license covers. This stand-in has no license installed: it grants nothing.
 */
public class LicenseManager {

	/** The single instance. */
	private static final LicenseManager INSTANCE = new LicenseManager();

	/** Returns the single instance. */
	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	/** Returns the installed license, {@code null} as none is installed. */
	public License getLicense() {
		return null;
	}

	/** Returns whether the language is licensed; no license is installed, so never. */
	public boolean isLicensed(ELanguage language) {
		return false;
	}

	/** Returns whether the repository connector is licensed; no license is installed, so never. */
	public boolean isLicensed(ERepositoryConnector connector) {
		return false;
	}

	/** Returns whether the issue tracker is licensed; no license is installed, so never. */
	public boolean isLicensed(EIssueTracker issueTracker) {
		return false;
	}

	/** Returns whether the requirements management tool is licensed; no license is installed, so never. */
	public boolean isLicensed(ERequirementsManagementTool tool) {
		return false;
	}

	/** Returns whether the audit features are licensed; no license is installed, so never. */
	public boolean isAuditLicensed() {
		return false;
	}
}
