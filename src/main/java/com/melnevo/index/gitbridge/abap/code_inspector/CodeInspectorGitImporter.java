package com.melnevo.index.gitbridge.abap.code_inspector;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.abap.AbapExportXmlTableReaderBase;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.EMethodIncludeFields;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.abap.codeinspector.CodeInspectorUtils;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorResultFields;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;

/** Class for updating the SAP Code Inspector (SCI) results in the Git repository. */
public class CodeInspectorGitImporter {

	/** File patterns for ABAP Code Inspector. */
	private static final Pattern SCI_RESULTS_FILE_PATTERN = Pattern.compile("ci_results.*\\.xml");
	private static final Pattern METHODS_INCLUDE_FILE_PATTERN = Pattern.compile("method_includes.*\\.xml");

	private ZipFile zipFile;

	/** Logger. */
	static final Logger LOGGER = LogManager.getLogger();

	/** Code Inspector results. */
	private final SetMap<UniqueAbapElementName, CodeInspectorData> elementIssuesMap = new SetMap<>();

	/**
	 * The Code Inspector line numbers of method includes have an offset. Key: include name as used in "Method Includes",
	 * value: line offset of the method include within the code file.
	 */
	private final Map<String, Integer> methodIncludeOffsetMap = new HashMap<>();

	private final ZipToGitImporter zipImporter;

	/** Whether the SAP system delivers any Code Inspector results. */
	private boolean containsCodeInspectorResults = false;

	public CodeInspectorGitImporter(ZipToGitImporter zipImporter, ZipFile zipFile) {
		this.zipImporter = zipImporter;
		this.zipFile = zipFile;
		// Method includes must be read before the results, because each result record for a class
		// looks up its line offset in methodIncludeOffsetMap as it is parsed.
		readMethodIncludeFilesAndFillMap();
		readCodeInspectorResultFilesAndFillMap();
	}

	/** Returns whether the SAP system delivers any Code Inspector results. */
	public boolean containsCodeInspectorResults() {
		return containsCodeInspectorResults;
	}

	/** Reads the method includes XML files, if exist. */
	private void readMethodIncludeFilesAndFillMap() {
		readXmlFilesFromZipFile(METHODS_INCLUDE_FILE_PATTERN, new MethodIncludesProcessor(), "method includes");
	}

	/** Reads the SAP Code Inspector results files, if exist. */
	private void readCodeInspectorResultFilesAndFillMap() {
		int sciFilesCount = readXmlFilesFromZipFile(SCI_RESULTS_FILE_PATTERN, new CodeInspectorResultsProcessor(),
				"SAP Code Inspector results");
		// Presence of at least one results file is what counts, even if none of its records map to
		// an element.
		if (sciFilesCount > 0) {
			containsCodeInspectorResults = true;
		}
	}

	/** Reads the XMLs files from the ZIP file, if exist. */
	private int readXmlFilesFromZipFile(Pattern filePattern, XmlTableProcessor processor,
			String kindOfFileForMessage) {
		// A set is used so the same entry name matching twice is processed only once; the returned
		// count is the number of distinct matching entries.
		Set<String> xmlFileEntries = new HashSet<>();

		// Find all XML file entries
		Enumeration<ZipArchiveEntry> zipFileEntries = zipFile.getEntries();
		while (zipFileEntries.hasMoreElements()) {
			String zipEntryName = zipFileEntries.nextElement().getName();
			if (filePattern.matcher(zipEntryName).matches()) {
				xmlFileEntries.add(zipEntryName);
			}
		}

		for (String entryName : xmlFileEntries) {
			try {
				String content = AbapGitImporterUtils.readXmlContent(zipFile, entryName);
				processor.processXmlAndFillMap(content);
			} catch (GitBridgeException e) {
				LOGGER.error("XML parsing error for " + kindOfFileForMessage + " file " + entryName + " within "
						+ zipFile.getName(), e);
			}
		}

		return xmlFileEntries.size();
	}

	/**
	 * Updates the Code Inspector results files in the Git repository for the given ABAP elements.
	 *
	 * @param abapElementPaths
	 *            The paths of the ABAP elements, for which the Code Inspector results will be updated.
	 *
	 * @return {@code true}, if any files were added or changed, so that a new Git commit is required.
	 *
	 * @throws GitBridgeException
	 *             If updating fails.
	 */
	public boolean updateCodeInspectorResultsFiles(List<String> abapElementPaths) throws GitBridgeException {
		// With no results files in the archive, no results files are touched at all and no commit
		// is requested.
		if (!containsCodeInspectorResults) {
			return false;
		}

		List<String> sciFileNames = new ArrayList<>();

		for (String abapElementPath : abapElementPaths) {
			String sciFileName = updateCodeInspectorResultsFile(abapElementPath);
			if (sciFileName != null) {
				sciFileNames.add(sciFileName);
			}
		}

		return zipImporter.add(sciFileNames);
	}

	/**
	 * Updates the Code Inspector results file for the given ABAP element in the Git repository.
	 *
	 * @param abapElementPath
	 *            The path of the ABAP element, for which the Code Inspector results will be updated.
	 *
	 * @return The file name, or {@code null}, if the file could not be updated.
	 */
	private String updateCodeInspectorResultsFile(String abapElementPath) {
		List<CodeInspectorData> issues = getCodeInspectorIssues(abapElementPath);

		String sciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath);
		File sciFile = new File(zipImporter.getWorkTree(), sciFileName);

		try {
			// The old file is deleted before writing; if deletion fails, null keeps this path out
			// of the files handed to the Git add.
			FileSystemUtils.deleteFile(sciFile);
		} catch (IOException e) {
			LOGGER.error("Deletion of Code Inspector results file " + sciFile + " failed.", e);
			return null;
		}

		try {
			FileSystemUtils.writeFile(sciFile, JsonUtils.serializeToJSON(issues),
					AbapUtils.ABAP_ENCODING.name());
		} catch (IOException e) {
			// A failed write is only logged, and the name is still returned, so the path is passed
			// to the Git add even though its content may be missing.
			LOGGER.error("Writting Code Inspector results file " + sciFile + " failed.", e);
		}

		return sciFileName;
	}

	/** Returns all current Code Inspector issues for the given ABAP element/file. */
	private List<CodeInspectorData> getCodeInspectorIssues(String abapElementPath) {
		UniqueAbapElementName abapElement = AbapUtils.createElementNameFromPath(abapElementPath);

		Set<CodeInspectorData> issues = elementIssuesMap.getCollection(abapElement);
		// Elements with no results get an empty set, so their results file is rewritten as an
		// empty JSON array rather than left stale.
		if (issues == null) {
			issues = new HashSet<>();
		}

		// If the results contain an issue for a failed execution of an extended check,
		// the extended check issues of the previous results are merged in, so they
		// will not be lost.
		if (containsFailedExecutionOfExtendedCheck(issues)) {
			// The issues here may be the live set held by elementIssuesMap, so merged issues also
			// stay in that map for later calls with the same element.
			issues.addAll(readExistingExtendedCheckIssues(abapElementPath));
		}

		// The sort by start line, then finding type, then message gives a stable file content for
		// the same issues, so an unchanged element produces no Git change.
		return CollectionUtils.sort(issues,
				Comparator.comparing((CodeInspectorData d) -> d.getStartLine()).thenComparing(d -> d.getFindingTypeId())
						.thenComparing(d -> d.getMessage()));
	}

	/** Checks whether the given Code Inspector results contain an entry of failed execution of extended checks. */
	private static boolean containsFailedExecutionOfExtendedCheck(Set<CodeInspectorData> issues) {
		return issues.stream().anyMatch(issue -> issue.isFailedExecutionOfExtendedCheck());
	}

	/**
	 * Reads existing Code Inspector issues from the JSON file and filters only the execution entries of the extended checks.
	 */
	private Set<CodeInspectorData> readExistingExtendedCheckIssues(String abapElementPath) {
		File existingSciFile = new File(zipImporter.getWorkTree(),
				CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath));
		// With no earlier results file there is nothing to carry over, and only the new issues are
		// written.
		if (!existingSciFile.isFile()) {
			// SCI file does not exist, nothing to merge
			return Collections.emptySet();
		}

		try {
			String json = FileSystemUtils.readFileUTF8(existingSciFile);

			// Read all existing issues from the file
			Set<CodeInspectorData> issues = new HashSet<>(
					Arrays.asList(JsonUtils.deserializeFromJson(json, CodeInspectorData[].class)));

			// Keep only extended checks
			return CollectionUtils.filterToSet(issues, issue -> issue.getTestType().isExtendedCheck());
		} catch (IOException e) {
			LOGGER.error("Could not read Code Inspector results file " + existingSciFile, e);
			return Collections.emptySet();
		} catch (SolmeRioException e) {
			LOGGER.error("Could not deserialize Code Inspector results json from " + existingSciFile, e);
			return Collections.emptySet();
		}
	}

	/** Processor for XML tables. */
	private interface XmlTableProcessor {
		public void processXmlAndFillMap(String content) throws GitBridgeException;
	}

	/** Processor for Code Inspector results XML table. */
	private class CodeInspectorResultsProcessor implements XmlTableProcessor {
		@Override
		public void processXmlAndFillMap(String content) throws GitBridgeException {
			new CodeInspectorResultsReader(content);
		}
	}

	/** Processor for method includes XML table. */
	private class MethodIncludesProcessor implements XmlTableProcessor {
		@Override
		public void processXmlAndFillMap(String content) throws GitBridgeException {
			new MethodIncludesReader(content);
		}
	}

	/** Reader for Code Inspector results XML table. */
	private class CodeInspectorResultsReader extends AbapExportXmlTableReaderBase<ECodeInspectorResultFields> {

		public CodeInspectorResultsReader(String content) throws GitBridgeException {
			super(content, ECodeInspectorResultFields.class);
			readRecords();
		}

		@Override
		protected ECodeInspectorResultFields getRecordElement() {
			return ECodeInspectorResultFields.item;
		}

		@Override
		protected void processRecord() {
			String sobjName = getChildText(ECodeInspectorResultFields.SOBJNAME);
			String objType = getChildText(ECodeInspectorResultFields.OBJTYPE);
			String objName = getChildText(ECodeInspectorResultFields.OBJNAME);
			String sobjType = getChildText(ECodeInspectorResultFields.SOBJTYPE);
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text, which is
			// not caught here.
			int errcnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.ERRCNT));
			int conseccnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.CONSECCNT));
			int line = Integer.parseInt(getChildText(ECodeInspectorResultFields.LINE));
			int col = Integer.parseInt(getChildText(ECodeInspectorResultFields.COL));

			CodeInspectorData data = new CodeInspectorData(getChildText(ECodeInspectorResultFields.INSPECID),
					getChildText(ECodeInspectorResultFields.INSPECVERS),
					getChildText(ECodeInspectorResultFields.CIUSER), objType, objName,
					getChildText(ECodeInspectorResultFields.TEST),
					errcnt, conseccnt, sobjName, sobjType, line, col,
					getChildText(ECodeInspectorResultFields.KIND), getChildText(ECodeInspectorResultFields.CODE),
					getChildText(ECodeInspectorResultFields.PARAM1), getChildText(ECodeInspectorResultFields.PARAM2),
					getChildText(ECodeInspectorResultFields.PARAM3), getChildText(ECodeInspectorResultFields.PARAM4),
					getChildText(ECodeInspectorResultFields.TEXT));

			UniqueAbapElementName abapElement = CodeInspectorUtils.buildAbapElementNameForCodeInspectorResult(objType,
					objName, sobjType, sobjName);
			// Results that cannot be mapped to an ABAP element are dropped silently.
			if (abapElement == null) {
				return;
			}

			if (abapElement.getObjectType() == EAbapObjectType.CLAS) {
				Integer offset = methodIncludeOffsetMap.get(sobjName);
				// Leave an offset of 0 out, since that is no offset at all.
				if (offset != null && offset > 0) {
					data.addElementOffset(offset);
				}
			}

			elementIssuesMap.add(abapElement, data);
		}
	}

	/** Reader for method includes XML table. */
	private class MethodIncludesReader extends AbapExportXmlTableReaderBase<EMethodIncludeFields> {

		public MethodIncludesReader(String content) throws GitBridgeException {
			super(content, EMethodIncludeFields.class);
			readRecords();
		}

		@Override
		protected EMethodIncludeFields getRecordElement() {
			return EMethodIncludeFields.item;
		}

		@Override
		protected void processRecord() {
			String includeName = getChildText(EMethodIncludeFields.INCNAME);

			// Offset is the first included line of the source code.
			int offset = Integer.parseInt(getChildText(EMethodIncludeFields.OFFSET));
			// START_LINE may be empty, in which case it is treated as 0.
			String startLineText = getChildText(EMethodIncludeFields.START_LINE);
			int startLine = 0;
			if (!StringUtils.isEmpty(startLineText)) {
				startLine = Integer.parseInt(startLineText);
			}
			// Worked example: OFFSET 100 and START_LINE 5 give 104; with START_LINE empty,
			// startLine stays 0 and the stored value is OFFSET minus one.
			methodIncludeOffsetMap.put(includeName, offset + startLine - 1);
		}

	}

}
