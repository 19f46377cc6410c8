package com.melnevo.index.report.coverage;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * {@link OfflineSaxHandlerBase} implementation for the JaCoCo report format.
 * Calls the {@link CoverageInfoRetriever} for each reported source file.
 */
public class JaCoCoReportHandler extends OfflineSaxHandlerBase {

	private static final String JACOCO_REPORT_DTD_10_FILE = "jacoco/jacoco-report.dtd";
	/**
	 * Public identifiers matched in resolveEntity to pick the bundled DTD for report versions 1.0
	 * and 1.1.
	 */
	private static final String JACOCO_DTD_10_ID = "-//JACOCO//DTD Report 1.0//EN";
	private static final String JACOCO_REPORT_DTD_11_FILE = "jacoco/jacoco-report-1.1.dtd";
	private static final String JACOCO_DTD_11_ID = "-//JACOCO//DTD Report 1.1//EN";

	private static final String LINE_ELEMENT = "line";
	private static final String SOURCEFILE_ELEMENT = "sourcefile";
	public static final String PACKAGE_ELEMENT = "package";

	private static final String NAME_ATTRIBUTE = "name";
	private static final String LINE_NUMBER_ATTRIBUTE = "nr";


	/*
	 * Unfortunately these are all the informations we retrieve from the JaCoCo
	 * report.
	 */
	private static final String COVERED_INSTRUCTIONS_ATTRIBUTE = "ci";
	public static final String MISSED_INSTRUCTIONS_ATTRIBUTE = "mi";
	private static final String MISSED_BRANCHES_ATTRIBUTE = "mb";

	/**
	 * Languages whose coverage is stored by file path instead of by fully
	 * qualified class name.
	 */
	private static final List<ELanguage> PATH_BASED_HANDLED_LANGUAGES = Arrays.asList(ELanguage.KOTLIN, ELanguage.GOSU);

	/**
	 * Checks whether the given file belongs to one of the path-based handled
	 * languages.
	 */
	private static boolean shouldHandlePathBased(String fileName) {
		// A file counts as path-based if any language mapped to its extension is Kotlin or Gosu.
		return !Collections.disjoint(ELanguage.getAllLanguagesForPath(fileName), PATH_BASED_HANDLED_LANGUAGES);
	}

	/** Retriever for line coverage information. */
	protected CoverageInfoRetriever lineCoverageInfoRetriever;

	/** Stores the name of the current package. */
	private String currentPackage;

	/** The line coverage info of the current file. */
	private LineCoverageInfo currentLineCoverage;

	/** Constructor. */
	public JaCoCoReportHandler(CoverageInfoRetriever lineCoverageInfoRetriever) {
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	/** {@inheritDoc} */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		Class<JaCoCoReportHandler> contextClass = JaCoCoReportHandler.class;
		// try different JaCoCo DTDs so we can parse different versions of
		// exported JaCoCo data
		if (publicId.equals(JACOCO_DTD_10_ID)) {
			return new InputSource(Resource.of(contextClass, JACOCO_REPORT_DTD_10_FILE).getAsStream());
		} else if (publicId.equals(JACOCO_DTD_11_ID)) {
			return new InputSource(Resource.of(contextClass, JACOCO_REPORT_DTD_11_FILE).getAsStream());
		}
		// Returning null lets the parser fall back to its default resolution for unknown
		// identifiers.
		return null;
	}

	/** Tracks the current package and source file and records line coverage. */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {

		switch (qName) {
		case PACKAGE_ELEMENT:
			// Set before the sourcefile elements of this package are read;
			// resetCurrentLineCoverage relies on it.
			currentPackage = attributes.getValue(NAME_ATTRIBUTE);
			break;
		case SOURCEFILE_ELEMENT:
			String fileName = attributes.getValue(NAME_ATTRIBUTE);
			resetCurrentLineCoverage(fileName);
			break;
		case LINE_ELEMENT:
			// Throws NumberFormatException if nr, mi, ci or mb is missing or not an integer.
			int lineNumber = Integer.parseInt(attributes.getValue(LINE_NUMBER_ATTRIBUTE));
			int missedInstructions = Integer.parseInt(attributes.getValue(MISSED_INSTRUCTIONS_ATTRIBUTE));
			int coveredInstructions = Integer.parseInt(attributes.getValue(COVERED_INSTRUCTIONS_ATTRIBUTE));
			int missedBranches = Integer.parseInt(attributes.getValue(MISSED_BRANCHES_ATTRIBUTE));

			// Assumes a sourcefile element came first; otherwise currentLineCoverage is null.
			updateLineCoverage(lineNumber, missedInstructions, coveredInstructions, missedBranches);
			break;
		default:
			break;
		}
	}

	/**
	 * Called when we encounter a new fileName to continue writing coverage to.
	 * Creates or gets an existing coverage info from the coverage info retriever.
	 */
	private void resetCurrentLineCoverage(String fileName) {
		if (shouldHandlePathBased(fileName)) {
			String path = fileName;
			// Example: package "com/foo" and file "A.kt" give the path "com/foo/A.kt".
			if (!StringUtils.isEmpty(currentPackage)) {
				path = currentPackage + "/" + path;
			}
			currentLineCoverage = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(path);
		} else {
			// Example: package "com/foo" and file "A.java" give the class name "com.foo.A"; only
			// the last extension is dropped.
			String className = StringUtils.removeLastPart(fileName, '.');
			if (!StringUtils.isEmpty(currentPackage)) {
				className = currentPackage.replace('/', '.') + "." + className;
			}
			currentLineCoverage = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(className);
		}
	}

	/**
	 * Compute the {@link ELineCoverage} of the current line and update the currently
	 * stored coverage info.
	 */
	protected void updateLineCoverage(int lineNumber, int missedInstructions, int coveredInstructions,
			int missedBranches) {
		// Fully covered requires executed instructions and no missed instruction or branch; a
		// covered line with any miss is partial.
		if (coveredInstructions > 0 && missedInstructions == 0 && missedBranches == 0) {
			currentLineCoverage.addLineCoverage(lineNumber, ELineCoverage.FULLY_COVERED);
		} else if (coveredInstructions > 0) {
			currentLineCoverage.addLineCoverage(lineNumber, ELineCoverage.PARTIALLY_COVERED);
		} else if (coveredInstructions == 0 && (missedInstructions > 0 || missedBranches > 0)) {
			currentLineCoverage.addLineCoverage(lineNumber, ELineCoverage.NOT_COVERED);
		}
	}
}
