package com.melnevo.index.audit.analysis.copyrightlicense;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Element which describes a license (the license type and origin file). */
@ExportToTypeScript
public class LicenseInfoElement implements Serializable, Comparable<LicenseInfoElement> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Property name of the respective type. */
	private static final String LICENSE_TYPE_PROPERTY = "licenseType";

	/** Property name of the respective line number. */
	private static final String LINE_NUMBER_PROPERTY = "lineNumber";

	/** Property name of the respective uniform path. */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** Table header name of the respective license type. */
	@JsonProperty(LICENSE_TYPE_PROPERTY)
	private final ELicenseType licenseType;

	/** Table header name of the respective line number. */
	@JsonProperty(LINE_NUMBER_PROPERTY)
	private final int lineNumber;

	/** Table header name of the respective comment. */
	@JsonIgnore
	private final String comment;

	/** Table header name of the respective file uniform path. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * Create the LicenseInfoElement
	 *
	 * @param uniformPath persistence uniform path
	 * @param comment    license comment
	 * @param licenseType    determined license type
	 * @param lineNumber line number, where the license is found
	 */
	public LicenseInfoElement(String uniformPath, String comment,
							  ELicenseType licenseType, int lineNumber) {
		this.uniformPath = uniformPath;
		this.comment = comment;
		this.lineNumber = lineNumber;
		this.licenseType = licenseType;
	}

	/**
	 * Create the LicenseInfoElement for JSON.
	 *
	 * @param licenseType the license type
	 * @param lineNumber              the line
	 * @param uniformPath             the uniform path
	 */
	@JsonCreator
	public LicenseInfoElement(@JsonProperty(LICENSE_TYPE_PROPERTY) ELicenseType licenseType,
							  @JsonProperty(LINE_NUMBER_PROPERTY) int lineNumber,
							  @JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath) {
		this.uniformPath = uniformPath;
		this.lineNumber = lineNumber;
		this.licenseType = licenseType;
		this.comment = null;
	}

	/** The comment for this element */
	public String getComment() {
		return comment;
	}

	/** The typ of the license for this element */
	public ELicenseType getLicenseType() {
		return licenseType;
	}

	/** The line number for this element */
	public int getLineNumber() {
		return lineNumber;
	}

	/** The uniform path of the file for this element */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Orders only by license type in enum declaration order (AGPL first, UNDEFINED last); elements
	 * with the same type but different paths or lines compare as equal, so sorted collections that
	 * rely on this ordering would treat them as duplicates.
	 */
	@Override
	public int compareTo(LicenseInfoElement o) {
		return licenseType.compareTo(o.licenseType);
	}
}
