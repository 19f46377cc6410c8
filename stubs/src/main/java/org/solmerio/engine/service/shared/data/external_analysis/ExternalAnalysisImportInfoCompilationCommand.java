// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoCompilationCommand (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/** The compile command of one C/C++ file, uploaded e.g. in a compilation database. */
public class ExternalAnalysisImportInfoCompilationCommand extends ExternalAnalysisImportInfo<CompilationCommand> {

	private static final long serialVersionUID = 1L;

	/** The compile command. */
	private final CompilationCommand command;

	/** Creates the info for the file at the uniform path. */
	public ExternalAnalysisImportInfoCompilationCommand(String uniformPath, CompilationCommand command) {
		super(uniformPath);
		this.command = command;
	}

	@Override
	public CompilationCommand getData() {
		return command;
	}

	@Override
	public ExternalAnalysisResultCompilationCommand createAnalysisResult() {
		return new ExternalAnalysisResultCompilationCommand(command);
	}
}
