package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Class representing a single error. */
@XStreamAlias("error")
public class CppcheckError implements Comparable<CppcheckError> {

	/** Error id. */
	@XStreamAsAttribute
	private String id;

	/** Type of the error. */
	@XStreamAsAttribute
	private ECppcheckSeverity severity;

	/** Error message. */
	@XStreamAlias(value = "msg")
	@XStreamAsAttribute
	private String message;

	/** Longer error message. */
	@XStreamAlias(value = "verbose")
	@XStreamAsAttribute
	private String verboseMessage;

	/**
	 * Whether the error is an inconclusive detection, i.e. there is a chance
	 * for false positives.
	 */
	@XStreamAlias(value = "inconclusive")
	@XStreamAsAttribute
	private boolean inconclusive;

	/**
	 * List of locations for this error. The main location, if it exists,
	 * is the first element in the list.
	 */
	@XStreamImplicit(itemFieldName = "location")
	private List<CppcheckLocation> locations = new ArrayList<>();

	/** List of symbols. */
	@XStreamImplicit(itemFieldName = "symbol")
	private List<String> symbols;

	/** Getter. */
	public String getId() {
		return id;
	}

	/** Setter. */
	public void setId(String id) {
		this.id = id;
	}

	/** Getter. */
	public ECppcheckSeverity getSeverity() {
		return severity;
	}

	/** Setter. */
	public void setSeverity(ECppcheckSeverity severity) {
		this.severity = severity;
	}

	/** Getter. */
	public String getMessage() {
		return message;
	}

	/** Setter. */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Getter. */
	public String getVerboseMessage() {
		return verboseMessage;
	}

	/** Setter. */
	public void setVerboseMessage(String verboseMessage) {
		this.verboseMessage = verboseMessage;
	}

	/** Getter. */
	public boolean isInconclusive() {
		return inconclusive;
	}

	/** Setter. */
	public void setInconclusive(boolean inconclusive) {
		this.inconclusive = inconclusive;
	}

	/** Getter. */
	public List<CppcheckLocation> getLocations() {
		return locations;
	}

	/**
	 * Set the list of locations. The main location, if it exists,
	 * is the first element in the list.
	 */
	public void setLocations(List<CppcheckLocation> locations) {
		// With null, getPrimaryLocation and getSecondaryLocations throw, since both call size() on
		// the list.
		this.locations = locations;
	}

	/** Getter. */
	public List<String> getSymbols() {
		return symbols;
	}

	/** Setter. */
	public void setSymbols(List<String> symbols) {
		this.symbols = symbols;
	}

	/**
	 * Get the primary location, if it exists, and otherwise returns null.
	 */
	public CppcheckLocation getPrimaryLocation() {
		// An error with no location yields null, so callers must check before using the file or
		// line.
		if (locations.size() <= 0) {
			return null;
		} else {
			return locations.get(0);
		}
	}

	/**
	 * Get the secondary locations. These are all locations besides the
	 * primary location.
	 */
	public List<CppcheckLocation> getSecondaryLocations() {
		if (locations.size() <= 1) {
			return Collections.emptyList();
		} else {
			// The result is a view on locations, not a copy, so changes to it change this error.
			return locations.subList(1, locations.size());
		}
	}

	@Override
	public int compareTo(CppcheckError other) {
		// Errors are ordered by severity in the declaration order of ECppcheckSeverity, most
		// severe first, then by id. A null severity on only one side, or a null id when the
		// severities are equal, throws.
		if (this.severity == other.severity) {
			return this.id.compareTo(other.id);
		} else {
			return this.severity.compareTo(other.severity);
		}
	}

}
