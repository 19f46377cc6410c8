/*
 * Imports requirements from a Polarion document into the requirements and requirements history
 * indexes. The inherited step parameters and indexes supply the account and the targets, while the
 * document location and the work-item-type filter come from this step's own parameters. Client and
 * server errors are logged, not rethrown.
 */
package com.melnevo.index.requirements_tracing.triggers.polarion;

import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionRequirementImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.triggers.RequirementsManagementToolSynchronizerBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.persistence.store.StorageException;

public class PolarionSynchronizer extends RequirementsManagementToolSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Data object containing the project and location path of the Requirements document */
	@StepParameterObject
	private PolarionDocumentLocation polarionDocumentLocation = new PolarionDocumentLocation();

	/** Which Polarion work item types should be imported */
	@StepParameter("work-item-types")
	private List<String> includedWorkItemTypes = new ArrayList<>();

	/**
	 * Looks up the credentials for the configured account identifier and hands them, with the
	 * document location and type filter, to a new importer that writes into both indexes.
	 */
	@Override
	public void execute() throws StorageException {
		// Credentials are read before the try block, so a StorageException from the lookup
		// propagates out of the step.
		ExternalCredentials credentials = externalCredentialsIndex.getExternalCredentials(accountIdentifier);
		try {
			PolarionRequirementImporter importer = new PolarionRequirementImporter(credentials,
					polarionDocumentLocation, includedWorkItemTypes);
			importer.importRequirements(requirementIndex, requirementsHistoryIndex);
		} catch (PolarionClientException | PolarionServerException ex) {
			// Swallowing Polarion client and server errors lets the step finish normally, leaving
			// both indexes with whatever the importer had written before it failed.
			LOGGER.error("Failed to import requirements: " + ex.getMessage(), ex);
		}
	}

}
