/*
 * Runs the raex .NET analyzer over a set of token elements and keeps its text report. execute()
 * first locates raex.dll among the native libraries extracted under the raex name and registers it
 * as the executable. It then calls the inherited analyzeFiles(), whose result is stored in
 * reportFileContent. analyzeFilesUnsafe() builds the command line, runs it and post-processes the
 * output file.
 */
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

/**
 * raex executor with support for line column reporting and an optional rule
 * file.
 */
public class RaexExecutor extends DotNetAnalyzerExecutorBase {

	private static final String RAEX_EXECUTABLE = "raex.dll";
	/**
	 * Optional; when null, analyzeFilesUnsafe() leaves out the --rule-file option entirely.
	 */
	private CanonicalFile rulesFile;

	public RaexExecutor(TempFileFactory tempFileFactory, Collection<TokenElementInfo> input,
			FileToDiskWriter fileToDiskWriter, CanonicalFile rulesFileArgument) {
		super(tempFileFactory, input, fileToDiskWriter);
		this.rulesFile = rulesFileArgument;
	}

	public void execute() throws IOException, SolmeRioException {
		// Extraction is keyed by DotnetExecutorBase's class and the name raex; raex.dll is then
		// expected directly inside the returned folder.
		File raexNatives = NativeLibUtil.extractNativeLibs(DotnetExecutorBase.class, "raex");

		File raexDll = new File(raexNatives, RAEX_EXECUTABLE);
		setExecutable(raexDll.getAbsolutePath(), false);
		reportFileContent = analyzeFiles();
	}

	/** {@inheritDoc} */
	@Override
	public String analyzeFilesUnsafe() throws IOException, SolmeRioException {
		List<String> arguments = new ArrayList<>();
		arguments.add("analyze");

		if (rulesFile != null) {
			arguments.add("--rule-file");
			arguments.add(rulesFile.getCanonicalPath());
		}

		arguments.add("-o");
		arguments.add(outputFile.getCanonicalPath());

		CanonicalFile sources = writeFilesListing("RA\u00cbX");
		arguments.add(sources.getCanonicalPath());

		execute(arguments);

		// Removing the temp directory prefix together with a trailing slash makes report paths
		// relative to it, e.g. with prefix /tmp/x the entry /tmp/x/src/A.cs becomes src/A.cs.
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
