package com.melnevo.index.findings.eslint;

import com.melnevo.index.findings.ECheckstyleReportAttributes;
import com.melnevo.index.findings.ECheckstyleReportElements;
import com.melnevo.index.findings.FindingReportAnalyzerBase;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.XMLReaderBase;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/**
 * Reads ESLint reports in Checkstyle format and produces a {@link ListMap} mapping from root-
 * relative file uniform path to {@link IndexFinding}s.
 */
public class ESLintReportReader extends FindingReportAnalyzerBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor.
	 *
	 * @param matchingPathsLookup {@link IMatchingPathsLookup}.
	 */
	public ESLintReportReader(IMatchingPathsLookup matchingPathsLookup) {
		super(matchingPathsLookup);
	}

	/**
	 * Parses the given report and returns a {@link ListMap} uniform path to {@link IndexFinding}s.
	 */
	public ListMap<String, IndexFinding> parseReport(String content) throws SolmeRioException {
		CheckstyleReportReader reader = new CheckstyleReportReader(content);
		return reader.load();
	}

	/**
	 * The category to be used for the {@link IndexFinding}s produced by this reader.
	 */
	private static String getCategory() {
		return "ESLint";
	}


	/** Extracts the group for the given {@link IndexFinding} from the message text. */
	private static String getGroup(String message) {
		// With no '(' the lastIndexOf result -1 gives 0, so the search starts at the beginning;
		// e.g. "x is unused. (no-unused-vars)" yields "no-unused-vars".
		int typeBegin = message.lastIndexOf('(') + 1;
		int typeEnd = message.indexOf(')', typeBegin);
		// Without a closing ')' after the last '(', the whole message is the group.
		if (typeEnd < 0) {
			// no type given, use whole message as group
			return message;
		}

		return message.substring(typeBegin, typeEnd);
	}
	
	/**
	 * Retrieves the message for the {@link IndexFinding} from the checkstyle report. The error type will be removed, because
	 * it is already used as group, 
	 * e.g. Use 'Declaration 'i' is unused.' as the message for 'Declaration 'i' is unused. (no-unused-vars)'
	 */
	private static String getMessageForFinding(String message) {
		int parenthesisStart = message.lastIndexOf('(');
		if (parenthesisStart < 0) { return message; }
		// The text before the last '(' is kept, including the space before it, e.g. "x is unused.
		// " for "x is unused. (no-unused-vars)".
		return message.substring(0, parenthesisStart);
	}	

	/** Reader for the actual report file. */
	private final class CheckstyleReportReader extends
			XMLReaderBase<ECheckstyleReportElements, ECheckstyleReportAttributes, SolmeRioException> {

		/**
		 * The findings read during {@link #load()}, maps from uniform path to findings on
		 * the corresponding element.
		 */
		private final ListMap<String, IndexFinding> findings = new ListMap<>();

		/** Constructor. */
		private CheckstyleReportReader(String content) {
			super(content, ECheckstyleReportAttributes.class);
		}

		/** Executes the parsing and returns the {@link #findings}. */
		public ListMap<String, IndexFinding> load() throws SolmeRioException {
			parseAndWrapExceptions();

			// Only file elements are visited; error elements are read per file so each finding
			// knows its file name.
			processChildElements(new FileInstanceProcessor());

			return findings;
		}

		/** {@inheritDoc} */
		@Override
		protected String getLocation() {
			return "report";
		}

		/** Reads file instances from the report. */
		private final class FileInstanceProcessor implements IXMLElementProcessor<ECheckstyleReportElements, SolmeRioException> {

			/** {@inheritDoc} */
			@Override
			public ECheckstyleReportElements getTargetElement() {
				return ECheckstyleReportElements.file;
			}

			/** {@inheritDoc} */
			@Override
			public void process() throws SolmeRioException {
				String fileName = getStringAttribute(ECheckstyleReportAttributes.name);

				processChildElements(new ErrorInstanceProcessor(fileName));
			}

		}

		/** Reads finding instances from the report. */
		private final class ErrorInstanceProcessor implements IXMLElementProcessor<ECheckstyleReportElements, SolmeRioException> {

			/**
			 * The name of the file that contained the finding read by this
			 * {@link ErrorInstanceProcessor}.
			 */
			private final String fileName;

			/** Standard constructor. */
			public ErrorInstanceProcessor(String fileName) {
				this.fileName = fileName;
			}

			/** {@inheritDoc} */
			@Override
			public ECheckstyleReportElements getTargetElement() {
				return ECheckstyleReportElements.error;
			}

			/** {@inheritDoc} */
			@Override
			public void process() throws StorageException {
				String message = getStringAttribute(ECheckstyleReportAttributes.message);
				String lineStr = getStringAttribute(ECheckstyleReportAttributes.line);

				// Compared as a string first because "undefined" cannot be read as an integer
				// attribute.
				if ("undefined".equals(lineStr)) {
					// Findings reported for a line "undefined" are ignored.
					return;
				}

				int line = getIntAttribute(ECheckstyleReportAttributes.line);
				// Line 0 is logged and skipped because the finding cannot be tied to a text
				// region.
				if (line == 0) {
					/*
					 * If line number is not given, we can not match the finding to an element.
					 */
					LOGGER.error(message);
					return;
				}

				Path workingDir = FileSystemUtils.getWorkspaceDir().toPath();
				Path reportPath = Paths.get(fileName);

				// Make paths inside the workspace directory relative to it
				if (reportPath.startsWith(workingDir)) {
					reportPath = workingDir.relativize(reportPath);
				}

				Optional<String> uniformPath = matchingPathsLookup.lookupBestPath(reportPath.toString());

				// we only look for findings on files, so the path
				// must match a file
				if (uniformPath.isEmpty()) {
					return;
				}

				IndexFinding finding = new IndexFinding(getGroup(message), getCategory(), getMessageForFinding(message),
						new TextRegionLocation(uniformPath.get(), -1, -1, line, line));
				findings.add(uniformPath.get(), finding);
			}
		}
	}
}
