/*
 * Import info holding one compilation command for a uniform path. The base constructor rejects a
 * null path, while a null command is stored as given.
 */
package com.melnevo.index.migration.v86_external_report_import;

import org.solmerio.engine.index.shared.CompilationCommand;

public class V86ExternalAnalysisImportInfoCompilationCommand
		extends V86ExternalAnalysisImportInfo<CompilationCommand> {

	private static final long serialVersionUID = 1L;

	private final CompilationCommand command;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoCompilationCommand(String uniformPath, CompilationCommand command) {
		super(uniformPath);
		this.command = command;
	}
}
