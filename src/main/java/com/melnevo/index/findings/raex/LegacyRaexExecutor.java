/*
 * Runs raex from a caller-supplied executable path and keeps its text report in reportFileContent.
 * Unlike the rule-file variant, it passes no --rule-file option, so the command is always analyze
 * -o <output> <listing>. The output is read as UTF-8 and the temp directory prefix is removed.
 */
package com.melnevo.index.findings.raex;

import com.melnevo.index.findings.DotNetAnalyzerExecutorBase;
import com.melnevo.index.findings.FileToDiskWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * raex executor for the legacy analyzer, used by
 * {@link LegacyRaexFindingsSynchronizer}.
 */
public class LegacyRaexExecutor extends DotNetAnalyzerExecutorBase {

	/**
	 * Used as given; no native library extraction happens for this executor.
	 */
	private final String raexExePath;

	public LegacyRaexExecutor(TempFileFactory tempFileFactory, String raexExePath,
			Collection<TokenElementInfo> input, FileToDiskWriter fileToDiskWriter) {
		super(tempFileFactory, input, fileToDiskWriter);
		this.raexExePath = raexExePath;
	}

	public void execute() throws SolmeRioException {

		setExecutable(raexExePath);
		reportFileContent = analyzeFiles();
	}

	/** {@inheritDoc} */
	@Override
	protected String analyzeFilesUnsafe() throws IOException, SolmeRioException {
		List<String> arguments = new ArrayList<>();
		arguments.add("analyze");

		arguments.add("-o");
		arguments.add(outputFile.getCanonicalPath());

		// The listing file of all input sources is written first and passed as the last argument.
		CanonicalFile sources = writeFilesListing("RA\u00cbX");
		arguments.add(sources.getCanonicalPath());

		execute(arguments);

		// Appending a slash before removing the prefix keeps the paths relative without a leading
		// slash: /tmp/x/src/A.cs becomes src/A.cs.
		String reportPathPrefix = fileToDiskWriter.getTempDirectory().getCanonicalPath();
		return FileSystemUtils.readFileUTF8(outputFile)
				.replace(StringUtils.ensureEndsWith(reportPathPrefix, "/"), "");
	}

	/** {@inheritDoc} */
	@Override
	protected String getTemporaryOutputFileName() {
		return "tmp-raex-result.txt";
	}

	/** {@inheritDoc} */
	@Override
	protected String getEmptyReport() {
		return "";
	}

}
