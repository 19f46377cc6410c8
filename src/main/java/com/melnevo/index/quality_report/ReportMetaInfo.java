/*
 * Serializable, JSON-mapped metadata of a quality report: id, name, creation timestamp, author and
 * an optional comment. Every field except id is final. The id may be null at construction and can
 * be assigned later through setId. Equality and hash code cover all five fields, so setting the id
 * changes both.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Additional metadata for a {@link QualityReport} */
@ExportToTypeScript
public class ReportMetaInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PROPERTY_ID = "id";
	private static final String PROPERTY_NAME = "name";
	private static final String PROPERTY_CREATION_TIMESTAMP = "creationTimestamp";
	private static final String PROPERTY_AUTHOR = "author";
	private static final String PROPERTY_COMMENT = "comment";

	/**
	 * The only mutable field. Changing it while the object sits in a hash-based collection leaves
	 * it under its old hash.
	 */
	@JsonProperty(PROPERTY_ID)
	private @Nullable String id;

	@JsonProperty(PROPERTY_NAME)
	private final String name;

	@JsonProperty(PROPERTY_CREATION_TIMESTAMP)
	private final long creationTimestamp;

	@JsonProperty(PROPERTY_AUTHOR)
	private final String author;

	/** Optional comment describing the report */
	@JsonProperty(PROPERTY_COMMENT)
	private final @Nullable String comment;

	/**
	 * Jackson maps each property through the same name constants as the fields. The id parameter
	 * is not marked nullable, though the field is.
	 */
	@JsonCreator
	public ReportMetaInfo(
			@JsonProperty(PROPERTY_ID) String id,
			@JsonProperty(PROPERTY_NAME) String name,
			@JsonProperty(PROPERTY_CREATION_TIMESTAMP) long creationTimestamp,
			@JsonProperty(PROPERTY_AUTHOR) String author,
			@JsonProperty(PROPERTY_COMMENT) @Nullable String comment) {
		this.id = id;
		this.name = name;
		this.creationTimestamp = creationTimestamp;
		this.author = author;
		this.comment = comment;
	}

	public String getName() {
		return name;
	}

	/**
	 * The only mutation. It does not allow resetting the id to null.
	 */
	public void setId(@NonNull String id) {
		this.id = id;
	}

	public @Nullable String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, creationTimestamp, author, comment);
	}

	public String getAuthor() {
		return author;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// Uses instanceof, so an instance of a subclass with the same five values counts as equal.
		if (!(obj instanceof ReportMetaInfo)) {
			return false;
		}

		ReportMetaInfo other = (ReportMetaInfo) obj;
		return Objects.equals(id, other.id) &&
				Objects.equals(name, other.name) &&
				Objects.equals(creationTimestamp, other.creationTimestamp) &&
				Objects.equals(author, other.author) &&
				Objects.equals(comment, other.comment);
	}

}
