/*
 * Turns the start elements of a JaCoCo XML coverage report into per-line coverage records in a
 * CoverageInfoRetriever, and serves the bundled DTDs when the XML parser resolves the report's
 * document type. Elements must arrive in document order: a package element sets the current
 * package, and a sourcefile element picks the LineCoverageInfo that the following line elements
 * write into, so each sourcefile must come before its lines. Kotlin and Gosu files are keyed by
 * package path plus file name, and all others by a dotted class name.
 */
package com.melnevo.index.report.coverage;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.events.StartElement;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/** Handler for coverage reports in the JaCoCo format. */
public class JaCoCoReportHandler implements XMLResolver {

	/**
	 * Resource paths are resolved relative to this class; each is paired with the public id that
	 * selects it in resolveEntity.
	 */
	private static final String JACOCO_REPORT_DTD_10_FILE = "jacoco/jacoco-report.dtd";
	private static final String JACOCO_DTD_10_ID = "-//JACOCO//DTD Report 1.0//EN";

	private static final String JACOCO_REPORT_DTD_11_FILE = "jacoco/jacoco-report-1.1.dtd";
	private static final String JACOCO_DTD_11_ID = "-//JACOCO//DTD Report 1.1//EN";

	/** {@code line} element */
	private static final String LINE_ELEMENT = "line";

	/** {@code sourcefile} element */
	private static final String SOURCEFILE_ELEMENT = "sourcefile";

	/** {@code package} element */
	private static final String PACKAGE_ELEMENT = "package";

	/** {@code name} attribute */
	private static final QName NAME_ATTRIBUTE = new QName("name");

	/** {@code nr} attribute */
	private static final QName LINE_NUMBER_ATTRIBUTE = new QName("nr");

	/** {@code ci} attribute */
	private static final QName COVERED_INSTRUCTIONS_ATTRIBUTE = new QName("ci");

	/** {@code mi} attribute */
	private static final QName MISSED_INSTRUCTIONS_ATTRIBUTE = new QName("mi");

	/** {@code mb} attribute */
	private static final QName MISSED_BRANCHES_ATTRIBUTE = new QName("mb");

	/**
	 * Files in these languages are looked up by path rather than by class name.
	 */
	private static final List<ELanguage> PATH_BASED_HANDLED_LANGUAGES = Arrays.asList(ELanguage.KOTLIN,
			ELanguage.GOSU);

	/** The retriever used for retrieving line coverages. */
	private final CoverageInfoRetriever lineCoverageInfoRetriever;

	/** The name of the current package element. */
	private String currentPackage;

	/** The current line coverage info. */
	private LineCoverageInfo currentLineCoverage;

	/** Constructor. */
	public JaCoCoReportHandler(CoverageInfoRetriever lineCoverageInfoRetriever) {
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	private static boolean shouldHandlePathBased(String fileName) {
		// True when at least one language registered for the file name's extension is Kotlin or
		// Gosu.
		return !Collections.disjoint(ELanguage.getAllLanguagesForPath(fileName), PATH_BASED_HANDLED_LANGUAGES);
	}

	/** {@inheritDoc} */
	@Override
	public Object resolveEntity(String publicId, String systemID, String baseURI, String namespace) {
		Class<JaCoCoReportHandler> contextClass = JaCoCoReportHandler.class;
		// Supplying the DTD from the classpath means the parser need not fetch it; any other
		// public id returns null, which leaves resolution to the parser.
		if (publicId.equals(JACOCO_DTD_10_ID)) {
			return Resource.of(contextClass, JACOCO_REPORT_DTD_10_FILE).getAsStream();
		} else if (publicId.equals(JACOCO_DTD_11_ID)) {
			return Resource.of(contextClass, JACOCO_REPORT_DTD_11_FILE).getAsStream();
		}
		return null;
	}

	/** Handles a new start element of the report. */
	public void startElement(StartElement startElement) {
		// Only the local part is compared, so a namespace prefix does not affect matching.
		String qName = startElement.getName().getLocalPart();
		switch (qName) {
		case PACKAGE_ELEMENT:
			// JaCoCo package names are slash-separated, which the class-name branch of
			// resetCurrentLineCoverage relies on.
			currentPackage = startElement.getAttributeByName(NAME_ATTRIBUTE).getValue();
			break;
		case SOURCEFILE_ELEMENT:
			resetCurrentLineCoverage(startElement.getAttributeByName(NAME_ATTRIBUTE).getValue());
			break;
		case LINE_ELEMENT:
			// Each of the four attributes must be present and numeric, or this element fails to
			// parse.
			int lineNumber = Integer
					.parseInt(startElement.getAttributeByName(LINE_NUMBER_ATTRIBUTE).getValue());
			int missedInstructions = Integer
					.parseInt(startElement.getAttributeByName(MISSED_INSTRUCTIONS_ATTRIBUTE).getValue());
			int coveredInstructions = Integer
					.parseInt(startElement.getAttributeByName(COVERED_INSTRUCTIONS_ATTRIBUTE).getValue());
			int missedBranches = Integer
					.parseInt(startElement.getAttributeByName(MISSED_BRANCHES_ATTRIBUTE).getValue());
			updateLineCoverage(lineNumber, missedInstructions, coveredInstructions, missedBranches);
			break;
		}
	}

	/**
	 * Handle the {@code sourcefile} element.
	 */
	private void resetCurrentLineCoverage(String fileName) {
		if (shouldHandlePathBased(fileName)) {
			String path = fileName;
			if (!StringUtils.isEmpty(currentPackage)) {
				// Example: package "com/foo" and file "Bar.kt" give the key "com/foo/Bar.kt".
				path = currentPackage + "/" + path;
			}
			currentLineCoverage = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(path);
		} else {
			// Example: "Bar.java" becomes "Bar", and with package "com/foo" the key becomes
			// "com.foo.Bar".
			String className = StringUtils.removeLastPart(fileName, '.');

			if (!StringUtils.isEmpty(currentPackage)) {
				className = currentPackage.replace('/', '.') + "." + className;
			}

			currentLineCoverage = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(className);
		}
	}

	/**
	 * Handles the {@code line} element.
	 */
	private void updateLineCoverage(int lineNumber, int missedInstructions, int coveredInstructions,
			int missedBranches) {
		// Examples: ci=3, mi=0, mb=0 is fully covered; ci=3, mi=1 is partial; ci=0, mi=2 is not
		// covered; a line with all three at 0 is not recorded.
		if (coveredInstructions > 0 && missedInstructions == 0 && missedBranches == 0) {
			currentLineCoverage.addLineCoverage(lineNumber, ELineCoverage.FULLY_COVERED);
		} else if (coveredInstructions > 0) {
			currentLineCoverage.addLineCoverage(lineNumber, ELineCoverage.PARTIALLY_COVERED);
		} else if (coveredInstructions == 0 && (missedInstructions > 0 || missedBranches > 0)) {
			currentLineCoverage.addLineCoverage(lineNumber, ELineCoverage.NOT_COVERED);
		}
	}

}
