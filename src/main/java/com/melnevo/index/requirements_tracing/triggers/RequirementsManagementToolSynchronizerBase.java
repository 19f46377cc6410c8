package com.melnevo.index.requirements_tracing.triggers;

import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;

/**
 * Shared parameters and indexes for steps that import requirements from an external management
 * tool into the spec item indexes.
 */
public abstract class RequirementsManagementToolSynchronizerBase extends AnalysisStepBase {

    /**
     * The identifier of the account that is to be used to connect to the requirements management tool.
     */
    @StepParameter(value = "account-identifier")
    protected String accountIdentifier;

    /**
     * Global access to credentials for connecting to the requirements management tool.
     */
    @GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
    protected ExternalCredentialsIndex externalCredentialsIndex;

    /**
     * The requirements are written to this index.
     */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE)
    protected SpecItemIndex specItemIndex;

    /**
     * A link to the history of the requirements. Is used to track the changes made to the requirements.
     */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE)
    protected SpecItemHistoryIndex specItemHistoryIndex;

}
