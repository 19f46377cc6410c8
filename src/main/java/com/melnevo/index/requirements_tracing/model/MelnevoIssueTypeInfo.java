/*
 * Immutable value pairing an issue type name with its abbreviation, either of which may be null.
 * Jackson builds it through the annotated constructor and reads and writes both fields under the
 * same JSON names. Equality and hash code both depend on the two fields together.
 */
package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class MelnevoIssueTypeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("type")
	private final @Nullable String type;

	@JsonProperty("typeAbbreviation")
	private final @Nullable String typeAbbreviation;

	public @Nullable String getType() {
		return type;
	}

	public @Nullable String getTypeAbbreviation() {
		return typeAbbreviation;
	}

	@JsonCreator
	public MelnevoIssueTypeInfo(@JsonProperty("type") @Nullable String type, @JsonProperty("typeAbbreviation") @Nullable String typeAbbreviation) {
		this.type = type;
		this.typeAbbreviation = typeAbbreviation;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes rather than using instanceof means an instance of a subclass never
		// equals a base instance.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MelnevoIssueTypeInfo that = (MelnevoIssueTypeInfo) o;
		// Objects.equals counts two null fields as equal, so two instances whose fields are all
		// null are equal.
		return Objects.equals(type, that.type) && Objects.equals(typeAbbreviation, that.typeAbbreviation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, typeAbbreviation);
	}

	@Override
	public String toString() {
		// Absent values print as the text null inside the quotes.
		return "MelnevoIssueTypeInfo{" +
				"type='" + type + '\'' +
				", typeAbbreviation='" + typeAbbreviation + '\'' +
				'}';
	}
}
