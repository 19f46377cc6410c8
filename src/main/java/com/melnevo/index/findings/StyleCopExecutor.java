package com.melnevo.index.findings;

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

/** Runs the StyleCop analysis on files written to disk; the report keeps the paths of those files. */
public class StyleCopExecutor extends DotNetAnalyzerExecutorBase {

	/** StyleCop executable name. */
	private static final String STYLECOP_EXECUTABLE = "stylecop.dll";

	/** The StyleCop settings file, or {@code null} for the default settings. */
	private final String settingsFile;

	/** Creates the executor for the input files and the settings file (may be {@code null}). */
	public StyleCopExecutor(TempFileFactory tempFileFactory, Collection<TokenElementInfo> input,
			FileToDiskWriter fileToDiskWriter, String settingsFile) {
		super(tempFileFactory, input, fileToDiskWriter);
		this.settingsFile = settingsFile;
	}

	/** Extracts StyleCop and runs it for the input files. */
	public void execute() throws IOException, SolmeRioException {
		// The natives are resolved relative to DotnetExecutorBase rather than this class.
		File styleCopNatives = NativeLibUtil.extractNativeLibs(DotnetExecutorBase.class, "stylecop");
		setExecutable(new File(styleCopNatives, STYLECOP_EXECUTABLE).getAbsolutePath(), false);
		// With no input, the stored report is the empty string from getEmptyReport.
		this.reportFileContent = analyzeFiles();
	}

	@Override
	protected String analyzeFilesUnsafe() throws IOException, SolmeRioException {
		List<String> arguments = new ArrayList<>();
		arguments.add("analyze");
		if (settingsFile != null) {
			arguments.add("--settings");
			arguments.add(settingsFile);
		}
		// Options come first, and the listing file is passed last as the positional argument.
		arguments.add("-o");
		arguments.add(outputFile.getCanonicalPath());
		CanonicalFile sources = writeFilesListing("StyleCop");
		arguments.add(sources.getCanonicalPath());
		execute(arguments);
		// The report must be read here, because analyzeFiles deletes the output file in its
		// finally block.
		return FileSystemUtils.readFileUTF8(outputFile);
	}

	@Override
	protected String getTemporaryOutputFileName() {
		return "tmp-stylecop-result.xml";
	}

	@Override
	protected String getEmptyReport() {
		// No input yields an empty string, not an empty XML document, so readers of the report
		// must accept it.
		return "";
	}
}
