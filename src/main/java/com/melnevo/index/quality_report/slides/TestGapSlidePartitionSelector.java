/*
 * An immutable, serializable value recording the partition choice of a test-gap slide. It holds a
 * list of coverage source names, a list of cross-annotation project ids and a flag named
 * allPartitionsSelected. Jackson creates it through the annotated constructor and writes it back
 * under the same three keys.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class TestGapSlidePartitionSelector implements Serializable {

	private static final long serialVersionUID = 1;

	@JsonProperty(value = "coverageSources")
	private final List<String> coverageSources;
	@JsonProperty(value = "crossAnnotationProjects")
	private final List<PublicProjectId> crossAnnotationProjects;
	@JsonProperty(value = "allPartitionsSelected")
	private final boolean allPartitionsSelected;

	@JsonCreator
	public TestGapSlidePartitionSelector(
			@JsonProperty(value = "coverageSources") List<String> coverageSources,
			@JsonProperty(value = "crossAnnotationProjects") List<PublicProjectId> crossAnnotationProjects,
			@JsonProperty(value = "allPartitionsSelected") boolean allPartitionsSelected) {
		// Lists are stored without copying, so the final fields fix the list references but not
		// their contents.
		this.coverageSources = coverageSources;
		this.crossAnnotationProjects = crossAnnotationProjects;
		this.allPartitionsSelected = allPartitionsSelected;
	}

	public List<String> getCoverageSources() {
		return coverageSources;
	}

	public List<PublicProjectId> getCrossAnnotationProjects() {
		return crossAnnotationProjects;
	}

	public boolean isAllPartitionsSelected() {
		return allPartitionsSelected;
	}
}
