package com.melnevo.index.findings.raex;

import com.melnevo.index.findings.DotNetAnalyzerExecutorBase;
import com.melnevo.index.findings.FileToDiskWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.engine.dotnet.DotnetExecutorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Runs the RaEx analysis. */
public class RaexExecutor extends DotNetAnalyzerExecutorBase {

	/** RaEx executable name. */
	private static final String RAEX_EXECUTABLE = "raex.dll";

	/** File with rules for RaEx analysis. */
	private final CanonicalFile rulesFile;

	/**
	 * Create RaExExecutor.
	 *
	 * @param tempFileFactory  A factory to create temporary files where analysis tool inputs and outputs are written.
	 *                         Files will be deleted afterwards.
	 * @param input The files to analyze.
	 * @param fileToDiskWriter Helper to write the source files to disk.
	 * @param rulesFile A file which contains a list of rules.
	 */
	public RaexExecutor(TempFileFactory tempFileFactory, Collection<TokenElementInfo> input,
						FileToDiskWriter fileToDiskWriter, CanonicalFile rulesFile) {
		// Stores the output file, the input and the writer used by analyzeFilesUnsafe through the
		// base class.
		super(tempFileFactory, input, fileToDiskWriter);

		this.rulesFile = rulesFile;
	}

	/**
	 * Extracts RaEx and runs it for the given input files.
	 */
	public void execute() throws IOException, SolmeRioException {
		// The native libraries are extracted on every call, and the executable path is set before
		// analysis.
		File raexNatives = NativeLibUtil.extractNativeLibs(DotnetExecutorBase.class, "raex");
		setExecutable(new File(raexNatives, RAEX_EXECUTABLE).getAbsolutePath(), false);

		// The result is stored for getReportFileContent, which callers read after execute returns.
		this.reportFileContent = analyzeFiles();
	}

	@Override
	public String analyzeFilesUnsafe() throws IOException, SolmeRioException {
		List<String> arguments = new ArrayList<>();

		// Argument order: the subcommand, then the optional rule file and the output file, with
		// the file listing last.
		arguments.add("analyze");

		// Without a rule file, no --rule-file option is passed and RAËX chooses its own rules.
		if (rulesFile != null) {
			arguments.add("--rule-file");
			arguments.add(rulesFile.getCanonicalPath());
		}

		arguments.add("-o");
		arguments.add(outputFile.getCanonicalPath());

		CanonicalFile sources = writeFilesListing("RAËX");
		arguments.add(sources.getCanonicalPath());

		execute(arguments);

		String reportPathPrefix = fileToDiskWriter.getTempDirectory().getCanonicalPath();
		// Removes the temp directory prefix together with the trailing slash, so report paths
		// become relative. For example, "/tmp/x/src/A.cs" becomes "src/A.cs" when the temp
		// directory is "/tmp/x".
		return FileSystemUtils.readFileUTF8(outputFile).replace(StringUtils.ensureEndsWith(reportPathPrefix, "/"), "");
	}

	/** {@inheritDoc} */
	@Override
	protected String getTemporaryOutputFileName() {
		return "tmp-raex-result.txt";
	}

	/** {@inheritDoc} */
	@Override
	protected String getEmptyReport() {
		// An empty report is represented by an empty string.
		return "";
	}
}
