package com.melnevo.index.requirements_tracing.triggers;

import com.melnevo.index.requirements_tracing.index.RequirementsHistoryIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsIndex;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;

/**
 * Base for steps that import requirements from an external tool. Subclasses read credentials by
 * the account identifier and write into both requirement indexes.
 */
public abstract class RequirementsManagementToolSynchronizerBase extends AnalysisStepBase {

	/** The identifier of the requirements management tool account to use for this step. */
	@StepParameter("account-identifier")
	protected String accountIdentifier;

	/**
	 * The index of external accounts such as username and password credentials
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	protected ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * The requirements index to write into.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RequirementsIndex requirementIndex;

	/**
	 * The requirements history index to save state
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RequirementsHistoryIndex requirementsHistoryIndex;
}
