// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultCompilationCommand (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.CompilationCommand;

/** The stored compile command of one C/C++ file. */
public class ExternalAnalysisResultCompilationCommand extends ExternalAnalysisResult<CompilationCommand> {

	private static final long serialVersionUID = 1L;

	/** The compile command. */
	private final CompilationCommand command;

	/** Creates the result. */
	public ExternalAnalysisResultCompilationCommand(CompilationCommand command) {
		this.command = command;
	}

	@Override
	public CompilationCommand getData() {
		return command;
	}
}
