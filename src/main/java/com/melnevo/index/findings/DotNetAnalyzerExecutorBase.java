package com.melnevo.index.findings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.DotnetExecutorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base class of executors of .NET analyzers that work on source files written to disk: the input elements are written
 * below a temporary directory, the analyzer writes its report to a temporary output file whose content is returned.
 */
public abstract class DotNetAnalyzerExecutorBase extends DotnetExecutorBase {

	/** The file the analyzer writes its report to. */
	protected final CanonicalFile outputFile;

	/** The elements to analyze. */
	protected final Collection<TokenElementInfo> input;

	/** Writes the elements to disk. */
	protected final FileToDiskWriter fileToDiskWriter;

	/** The content of the report of the last run. */
	protected String reportFileContent;

	/** Creates the executor for the input. */
	protected DotNetAnalyzerExecutorBase(TempFileFactory tempFileFactory, Collection<TokenElementInfo> input,
			FileToDiskWriter fileToDiskWriter) {
		this.input = input;
		this.fileToDiskWriter = fileToDiskWriter;
		// This calls an overridable method from the constructor, so subclasses must return the
		// name without relying on their own fields, which are not yet set at this point.
		this.outputFile = tempFileFactory.getTempFile("", getTemporaryOutputFileName());
	}

	/** Returns the content of the report of the last run. */
	public String getReportFileContent() {
		return reportFileContent;
	}

	/**
	 * Runs the analysis and returns the report ({@link #getEmptyReport()} without input); the temporary files are
	 * deleted afterwards.
	 */
	protected String analyzeFiles() throws SolmeRioException {
		// Returning before the try means no files are written and the cleanup in the finally block
		// does not run.
		if (input.isEmpty()) {
			return getEmptyReport();
		}
		try {
			return analyzeFilesUnsafe();
		} catch (IOException e) {
			// Only IOExceptions are wrapped. A SolmeRioException from the subclass passes through
			// unchanged, after the same cleanup.
			throw new SolmeRioException("Analysis of " + input.size() + " files failed", e);
		} finally {
			// By now the subclass has read the report into the returned string, so deleting the
			// output file loses nothing.
			fileToDiskWriter.deleteTempDirectory();
			FileSystemUtils.deleteRecursively(outputFile);
		}
	}

	/**
	 * Writes the input files to disk and a listing file with their paths (one a line); returns the listing file. The
	 * tool name is used in error messages.
	 */
	protected CanonicalFile writeFilesListing(String toolName) throws IOException {
		List<String> paths = new ArrayList<>();
		// The listing keeps the order in which the writer returns the files, which follows the
		// input order.
		for (CanonicalFile file : fileToDiskWriter.writeToDisk(input)) {
			paths.add(file.getCanonicalPath());
		}
		// The listing lies in the directory of the input files, so it is deleted with them.
		CanonicalFile listing = new CanonicalFile(fileToDiskWriter.getTempDirectory(), ".file-listing.txt");
		try {
			FileSystemUtils.writeLines(listing, paths);
		} catch (IOException e) {
			// The tool name is added so that a failed write names the analyzer it was meant for.
			throw new IOException("Cannot write the file listing for " + toolName, e);
		}
		return listing;
	}

	/** Runs the analyzer on the input files written to disk and returns the report. */
	protected abstract String analyzeFilesUnsafe() throws IOException, SolmeRioException;

	/** Returns the name of the temporary output file. */
	protected abstract String getTemporaryOutputFileName();

	/** Returns the report for no input. */
	protected abstract String getEmptyReport();
}
