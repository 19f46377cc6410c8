package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import java.util.List;

import org.solmerio.engine.index.core.annotations.StepParameter;

/**
 * Holds the information necessary for Melnevo to map a project identifier, its contained module names and finally
 * each module specified to fill with values in the work items indexed from the Polarion server.
 */
public class PolarionDocumentLocation {

	/** The name of the parameter required for specifying an existing Polarion project. */
	public static final String PROJECT_PARAMETER_NAME = "project-id";
	/** The name of the parameter which specifies the location of the documents which contain the work items. */
	public static final String DOCUMENT_LOCATION_PARAMETER_NAME = "document-location";
	/** The name of the parameter which specifies regular expressions for the names of the documents to index. */
	public static final String INCLUDED_DOCUMENTS_PARAMETER_NAME = "document-names";

	/** The project ID (as a String), specified in the input stage. */
	@StepParameter(PROJECT_PARAMETER_NAME)
	private String projectId;

	/** Location of the documents. Usually, the space wraps the document files. */
	@StepParameter(DOCUMENT_LOCATION_PARAMETER_NAME)
	private String location;

	/** The names of the specific modules. Used to filter the files which should be responsible of indicating requirements. */
	@StepParameter(INCLUDED_DOCUMENTS_PARAMETER_NAME)
	private List<String> documentNameRegexps;

	/** Default constructor; the fields are filled from the step parameters. */
	public PolarionDocumentLocation() {
	}

	/** Constructor. */
	public PolarionDocumentLocation(String projectId, String location, List<String> documentNameRegexps) {
		// The list is stored as given, not copied, so later changes by the caller are visible
		// here.
		this.projectId = projectId;
		this.location = location;
		this.documentNameRegexps = documentNameRegexps;
	}

	/** Returns the {@link #projectId}. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the location in which the requested modules are found. */
	public String getLocation() {
		return location;
	}

	/** Returns all document name regular expressions. */
	public List<String> getDocumentNameRegexps() {
		// May be null when the step parameter was not set, since the default constructor leaves
		// all fields null.
		return documentNameRegexps;
	}
}
