package com.melnevo.index.gitbridge.abap.code_inspector;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A result (finding) of the SAP Code Inspector (SCI) for an ABAP element, as exported from the SAP system and stored
 * as JSON next to the element in the Git repository.
 */
public class CodeInspectorData {

	/** The SCI test class of the extended program check. */
	private static final String EXTENDED_CHECK_TEST = "CL_CI_TEST_EXTENDED_CHECK";

	@JsonProperty("inspectionId")
	private final String inspectionId;
	@JsonProperty("inspectionVersion")
	private final String inspectionVersion;
	@JsonProperty("user")
	private final String user;
	@JsonProperty("objectType")
	private final String objectType;
	@JsonProperty("objectName")
	private final String objectName;
	@JsonProperty("test")
	private final String test;
	@JsonProperty("errorCount")
	private final int errorCount;
	@JsonProperty("consecutiveCount")
	private final int consecutiveCount;
	@JsonProperty("subObjectName")
	private final String subObjectName;
	@JsonProperty("subObjectType")
	private final String subObjectType;
	/**
	 * This is the only non-final field, because addElementOffset shifts it after deserialization.
	 */
	@JsonProperty("line")
	private int line;
	@JsonProperty("column")
	private final int column;
	@JsonProperty("kind")
	private final String kind;
	@JsonProperty("code")
	private final String code;
	@JsonProperty("param1")
	private final String param1;
	@JsonProperty("param2")
	private final String param2;
	@JsonProperty("param3")
	private final String param3;
	@JsonProperty("param4")
	private final String param4;
	@JsonProperty("text")
	private final String text;

	/** Constructor. */
	@JsonCreator
	public CodeInspectorData(@JsonProperty("inspectionId") String inspectionId,
			@JsonProperty("inspectionVersion") String inspectionVersion, @JsonProperty("user") String user,
			@JsonProperty("objectType") String objectType, @JsonProperty("objectName") String objectName,
			@JsonProperty("test") String test, @JsonProperty("errorCount") int errorCount,
			@JsonProperty("consecutiveCount") int consecutiveCount, @JsonProperty("subObjectName") String subObjectName,
			@JsonProperty("subObjectType") String subObjectType, @JsonProperty("line") int line,
			@JsonProperty("column") int column, @JsonProperty("kind") String kind, @JsonProperty("code") String code,
			@JsonProperty("param1") String param1, @JsonProperty("param2") String param2,
			@JsonProperty("param3") String param3, @JsonProperty("param4") String param4,
			@JsonProperty("text") String text) {
		this.inspectionId = inspectionId;
		this.inspectionVersion = inspectionVersion;
		this.user = user;
		this.objectType = objectType;
		this.objectName = objectName;
		this.test = test;
		this.errorCount = errorCount;
		this.consecutiveCount = consecutiveCount;
		this.subObjectName = subObjectName;
		this.subObjectType = subObjectType;
		this.line = line;
		this.column = column;
		this.kind = kind;
		this.code = code;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
		this.text = text;
	}

	/** Moves the result by the offset of its (method) include within the element's file. */
	public void addElementOffset(int offset) {
		// Shifts in place, so calling it twice adds the offset twice. line takes part in equals
		// and hashCode, so do not shift a result that sits in a hash set or map.
		line += offset;
	}

	/** Returns the line of the result in the element's file. */
	@JsonIgnore
	public int getStartLine() {
		return line;
	}

	/** Returns the finding type: the SCI test and the result's code. */
	@JsonIgnore
	public String getFindingTypeId() {
		// For example, test CL_CI_TEST_EXTENDED_CHECK with code X gives
		// "CL_CI_TEST_EXTENDED_CHECK/X". A null test or code shows as "null".
		return test + "/" + code;
	}

	/** Returns the message: the text with its placeholders &amp;1 to &amp;4 replaced by the parameters. */
	@JsonIgnore
	public String getMessage() {
		// A null text gives an empty message, and a null parameter removes its placeholder.
		String message = Objects.toString(text, "");
		String[] params = { param1, param2, param3, param4 };
		for (int i = 0; i < params.length; i++) {
			// Placeholders are replaced in order from &1 to &4, so "&1 in &2" with A and B gives
			// "A in B". A parameter text that holds a later placeholder such as &3 is replaced
			// again in a later round.
			message = message.replace("&" + (i + 1), Objects.toString(params[i], ""));
		}
		return message;
	}

	/** Returns the kind of SCI test that produced the result. */
	@JsonIgnore
	public ETestType getTestType() {
		if (EXTENDED_CHECK_TEST.equals(test)) {
			return ETestType.EXTENDED_CHECK;
		}
		return ETestType.OTHER;
	}

	/**
	 * Returns whether the result reports that the extended check could not be run for the element (an extended
	 * check result without a position in the code).
	 */
	@JsonIgnore
	public boolean isFailedExecutionOfExtendedCheck() {
		// Uses the current line, so a positive offset from addElementOffset can turn such a result
		// into an ordinary finding. A line of zero or below marks the failure.
		return getTestType().isExtendedCheck() && line <= 0;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CodeInspectorData)) {
			return false;
		}
		CodeInspectorData that = (CodeInspectorData) other;
		// Compares the built message rather than the text and parameters one by one. The
		// inspection id, version, user, counts, kind and object types are ignored, so the same
		// finding from two inspection runs compares equal.
		return line == that.line && column == that.column && Objects.equals(test, that.test)
				&& Objects.equals(code, that.code) && Objects.equals(objectName, that.objectName)
				&& Objects.equals(subObjectName, that.subObjectName) && Objects.equals(getMessage(), that.getMessage());
	}

	@Override
	public int hashCode() {
		// Leaves out the message that equals compares. Equal objects still get equal hashes,
		// because every field hashed here is also compared in equals.
		return Objects.hash(test, code, objectName, subObjectName, line, column);
	}

	/** The kinds of SCI tests. */
	public enum ETestType {

		/** The extended program check. */
		EXTENDED_CHECK,

		/** Any other test. */
		OTHER;

		/** Returns whether this is the extended program check. */
		public boolean isExtendedCheck() {
			return this == EXTENDED_CHECK;
		}
	}
}
