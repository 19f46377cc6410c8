package com.melnevo.index.audit.analysis.copyrightlicense;

import java.awt.Color;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Possible license types described by {@link LicenseInfoElement}s. */
@ExportToTypeScript
public enum ELicenseType {
	/** gnu affero general public license */
	AGPL(Color.RED),
	/** gnu general public license */
	GPL(Color.ORANGE),
	/** gnu lesser general public license */
	LGPL(Color.YELLOW),
	/** php license */
	PHP(Color.BLUE),
	/** bsd license */
	BSD(Color.GREEN),
	/** all others */
	UNDEFINED(Color.DARK_GRAY);

	/** the Color in which they are displayed */
	private Color color;

	/** Instantiate */
	private ELicenseType(Color color) {
		this.color = color;
	}

	/** Returns the color in which they are displayed */
	public Color getColor() {
		return color;
	}

	/** match the license type of a comment */
	public static ELicenseType getLicenseType(String comment) {
		String commentLowerCase = comment.toLowerCase();
		if (commentLowerCase.contains("gnu lesser general") || commentLowerCase.contains("lgpl")) {
			return ELicenseType.LGPL;
		}
		if (commentLowerCase.contains("gnu affero general") || commentLowerCase.contains("agpl")) {
			return ELicenseType.AGPL;
		}
		if (commentLowerCase.contains("gnu general public license") || commentLowerCase.contains("gnu public license") || commentLowerCase.contains("gpl")) {
			return ELicenseType.GPL;
		}
		if (commentLowerCase.contains("php license")) {
			return ELicenseType.PHP;
		}
		if (commentLowerCase.contains("bsd license")) {
			return ELicenseType.BSD;
		}
		return ELicenseType.UNDEFINED;
	}
}
