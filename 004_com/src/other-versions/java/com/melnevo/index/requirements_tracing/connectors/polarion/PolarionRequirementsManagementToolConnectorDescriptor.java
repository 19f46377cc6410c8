/*
 * Holds the settings of a Polarion requirements connector and turns them into work for the
 * Polarion client and the analysis trigger. Account validation opens a PolarionServiceClient from
 * a raw URL, username and password, then checks the configured project, space and document regexes
 * with PolarionConnectorValidator. configureAdditionalIssueTrackerParameters copies every setting
 * into the TriggerBuilder under fixed parameter names. The three fetch methods share one sequence:
 * base validation, then a client built from the stored external credentials, then a
 * PolarionFieldsImporter that retrieves definitions and stores them in the given index. Each
 * client lives inside try-with-resources, so it is closed after the single call that uses it. The
 * package-private setters and the credentials constructor exist for tests.
 */
package com.melnevo.index.requirements_tracing.connectors.polarion;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionConnectorValidator;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionFieldsImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.melnevo.index.requirements_tracing.triggers.polarion.PolarionSynchronizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** The descriptor for a Polarion connection. */
public class PolarionRequirementsManagementToolConnectorDescriptor
        extends RequirementsManagementToolConnectorDescriptorBase {

    /** The work item types regarded to as specification items when retrieving them from Polarion. */
    public static final String INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME = "Included work item types";

    /** The work item links that should be retrieved from Polarion. */
    public static final String INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME = "Included work item link roles";

    /** IDs of the custom fields that should be included in addition to the static ones. */
    public static final String CUSTOM_FIELD_IDS_PARAMETER_NAME = "custom-fields";

    /** The name under which to display configurations of Polarion projects. */
    public static final String PROJECT_ID_PARAMETER_NAME = "Project ID";

    /**
     * Display name of the custom field option; the IDs themselves reach the trigger under the
     * different key "custom-fields".
     */
    private static final String CUSTOM_FIELDS_PARAMETER_NAME = "Custom Fields";

    /**
     * Has no default, so it stays null until configured; the same value feeds validation, the
     * "project-id" trigger parameter and every PolarionFieldsImporter.
     */
    @ConfigExposed(name = PROJECT_ID_PARAMETER_NAME, description = "ID of the Polarion project to read requirements from")
    private String polarionProjectId;

    /**
     * Defaults to "Requirements"; it is sent to the trigger as "document-location" and is also
     * part of the PolarionDocumentLocation used during validation.
     */
    @ConfigExposed(name = "Specification space name", description = "Location (relative to \"modules\" folder of "
            + "the Polarion project) containing the specification.")
    private String specItemSpaceName = "Requirements";

    /**
     * Defaults to a single pattern; each entry becomes one "document-names" block parameter.
     */
    @ConfigExposed(name = "Document (module) name(s)", description = "Regular expressions that identify "
            + "modules/documents containing the work items. This is relative to the document space.", multilineText = true)
    private List<String> includedDocumentRegexps = Collections.singletonList("System Requirement Specification");

    /**
     * Pairs each work item type ID with its abbreviation, for example systemrequirement with SR;
     * the trigger receives the whole pair list, while fetchCustomFields uses only the IDs.
     */
    @ConfigExposed(name = INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME, description =
            "Work item types to read from Polarion documents. The work item types not specified here will be filtered out.",
            visibility = EConfigVisibility.EXPERT)
    private PairList<String, String> includedWorkItemTypes = PairList
            .fromPairs(Pair.createPair("heading", "H"), Pair.createPair("systemrequirement", "SR"));

    /**
     * Empty by default, so no custom fields are passed unless configured.
     */
    @ConfigExposed(name = CUSTOM_FIELDS_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description =
            "Custom field IDs to be imported from Polarion.")
    private List<String> includedCustomFieldIds = new ArrayList<>();

    /**
     * Passed to the trigger unchanged; an empty list adds nothing to the parent role described
     * above.
     */
    @ConfigExposed(name = INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description =
            "Work item link roles to read from Polarion documents. The work item link roles not specified here will be "
                    + "filtered out. The parent role is included by default and is not needed to be listed here.")
    private List<String> includedWorkItemLinkRoles = new ArrayList<>();

    /**
     * Sent to the trigger as the string "true" or "false" under
     * "ignore-updates-without-changed-fields".
     */
    @ConfigExposed(name = "Ignore updates without changed fields", visibility = EConfigVisibility.EXPERT, description =
            "Ignore work item updates from Polarion during Melnevo import, when no monitored field has changed. This "
                    + "applies to custom fields, that are changed in Polarion, but are not included in the \"Custom Fields\" "
                    + "option. For example, only custom field A is configured in Melnevo, but custom field B is changed in "
                    + "Polarion. If this option is disabled, Melnevo will still import the \"empty\" update. If this option "
                    + "is enabled, Melnevo will ignore this change when building the work item history, which may be slightly "
                    + "faster and puts less stress on the Polarion server. However, this may result in inconsistencies when "
                    + "using queries based on the \"updated\" timestamp of a work item. Note that this will only have an effect, "
                    + "when multiple updates on the same work item occurred between two consecutive Polarion polls, as Melnevo "
                    + "will always retrieve the latest version of a work item, independent of the actual changed fields.")
    private boolean ignoreUpdatesWithoutChangedFields = false;

    /**
     * Defaults to the Unix epoch date and is handed over through addTimestampBlockParameter as
     * "initial-timestamp".
     */
    @ConfigExposed(name = "History Start Timestamp", visibility = EConfigVisibility.EXPERT, description =
            "The change timestamp of the oldest work item history to retrieve.")
    private String changedSince = "1970-01-01";

    /**
     * Sent to the trigger as "cleanup-enabled" with the value String.valueOf gives, "true" or
     * "false".
     */
    @ConfigExposed(name = "Remove deleted items", visibility = EConfigVisibility.EXPERT, description =
            "Whether specification items deleted in Polarion should also be deleted in Melnevo. If enabled, "
                    + "the first poll per day, will also check for specification items deleted in Polarion "
                    + "and removes them from Melnevo. In order to detect deleted specification items, "
                    + "every specification item id has to be fetched from the Polarion server. "
                    + "This can be a rather expensive operation, even when no specification items are deleted. "
                    + "Due to backwards compatibility, this is by default disabled.", changeRequiresReAnalysis = false)
    private boolean cleanupEnabled = false;

    /**
     * Calls autoExpose after the superclass constructor, once the tool type is fixed; credentials
     * are set later.
     */
    public PolarionRequirementsManagementToolConnectorDescriptor() {
        super(ERequirementsManagementTool.POLARION);
        autoExpose();
    }

    /**
     * Sets the account identifier before autoExpose, so tests get a descriptor that is already
     * bound to credentials.
     */
    @VisibleForTesting
    /* package */ PolarionRequirementsManagementToolConnectorDescriptor(AccountCredentials credentials) {
        super(ERequirementsManagementTool.POLARION);
        setAccountIdentifier(credentials);
        autoExpose();
    }

    @Override
    protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
        // This synchronizer class is what the base descriptor uses for the Polarion trigger.
        return PolarionSynchronizer.class;
    }

    /**
     * Uses the credentials passed in rather than the stored ones, so details can be checked before
     * they are saved. A PolarionSessionException is wrapped in a ConnectorValidationException, and
     * the client is closed even when validateConnector throws.
     */
    protected void validateAccountDetails(String url, String username, String password)
            throws ConnectorValidationException {
        try (PolarionServiceClient polarionClient = new PolarionServiceClient(
                new PolarionServiceClient.Credentials(url, username, password))) {
            PolarionConnectorValidator connectorValidator = new PolarionConnectorValidator(
                    new PolarionDocumentLocation(polarionProjectId, specItemSpaceName, includedDocumentRegexps),
                    polarionClient);

            connectorValidator.validateConnector();
        } catch (PolarionSessionException e) {
            throw new ConnectorValidationException("Could not validate Polarion connector. ", e);
        }
    }

    @Override
    protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
            throws ProjectConfigurationException {
        // Lets the base class add its parameters first; the Polarion-specific ones follow.
        super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

        issueTrackerTriggerBuilder.addBlockParameter("project-id", polarionProjectId);
        issueTrackerTriggerBuilder.addBlockParameter("document-location", specItemSpaceName);
        issueTrackerTriggerBuilder.addBlockParameters("document-names", includedDocumentRegexps);
        // Uses the pair-list variant so each type ID is sent together with its abbreviation.
        issueTrackerTriggerBuilder.addPairListStepParameter(INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME,
                includedWorkItemTypes);
        // Sends the values of the "Custom Fields" option under the trigger key "custom-fields".
        issueTrackerTriggerBuilder.addBlockParameters(CUSTOM_FIELD_IDS_PARAMETER_NAME, includedCustomFieldIds);
        issueTrackerTriggerBuilder
                .addBlockParameters(INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME, includedWorkItemLinkRoles);
        issueTrackerTriggerBuilder
                .addBlockParameter("ignore-updates-without-changed-fields",
                        Boolean.toString(ignoreUpdatesWithoutChangedFields));
        issueTrackerTriggerBuilder.addBlockParameter("cleanup-enabled", String.valueOf(cleanupEnabled));
        issueTrackerTriggerBuilder.addTimestampBlockParameter("initial-timestamp", changedSince);
    }

    /** Retrieves the custom fields that are available in the configured Polarion project. */
    @Override
    public List<ExternalToolIssueCustomField> fetchCustomFields(PolarionCustomFieldIndex index)
            throws ConnectorValidationException, PolarionSessionException, PolarionServerException, StorageException {
        // Calls the base validate explicitly, so a configuration that fails it never opens a
        // Polarion connection.
        super.validate();

        // The client is built from getExternalCredentials, so the account must already be set on
        // the descriptor.
        try (PolarionServiceClient polarionClient = createPolarionClient()) {
            PolarionFieldsImporter importer = createFieldsImporter(polarionClient);
            // Passes only the type IDs, which with the defaults are heading and systemrequirement,
            // so definitions are requested for those types; getValues unwraps the importer's
            // result into a list.
            return importer.retrieveAndStoreCustomFieldDefinitions(index,
                    includedWorkItemTypes.extractFirstList()).getValues();
        }
    }

    /**
     * Each fetch method gets its own importer bound to the configured project and to the client
     * that method opened.
     */
    private PolarionFieldsImporter createFieldsImporter(PolarionServiceClient polarionClient) {
        return new PolarionFieldsImporter(polarionProjectId, polarionClient);
    }

    /**
     * Unlike validateAccountDetails, this reads the credentials stored for the account. A failure
     * to open the session is thrown as PolarionSessionException.
     */
    private PolarionServiceClient createPolarionClient() throws PolarionSessionException {
        ExternalCredentials credentials = getExternalCredentials();
        return new PolarionServiceClient(new PolarionServiceClient.Credentials(credentials));
    }

    /** Retrieves existing Polarion work item link roles in the configured Polarion project. */
    public List<PolarionWorkItemLinkRole> fetchPolarionWorkItemLinkRoles(PolarionWorkItemLinkRoleIndex index)
            throws ConnectorValidationException, PolarionSessionException, PolarionServerException, StorageException {
        // The same order as fetchCustomFields: validate, open the client, then import and store
        // into the given index.
        super.validate();

        try (PolarionServiceClient polarionClient = createPolarionClient()) {
            PolarionFieldsImporter importer = createFieldsImporter(polarionClient);
            // The result is also written to the given index, so callers both receive the link
            // roles and persist them.
            return importer.retrieveAndStorePolarionWorkItemLinkRoles(index, true);
        }
    }

    /** Retrieves existing Polarion work item types in the configured Polarion project. */
    public List<PolarionWorkItemType> fetchPolarionWorkItemTypes(PolarionWorkItemTypeIndex index)
            throws ConnectorValidationException, PolarionSessionException, PolarionServerException, StorageException {
        // Fails before connecting when the base validation rejects the configuration.
        super.validate();

        try (PolarionServiceClient polarionClient = createPolarionClient()) {
            PolarionFieldsImporter importer = createFieldsImporter(polarionClient);
            // The retrieved types are stored in the index and returned in one call.
            return importer.retrieveAndStorePolarionWorkItemTypes(index, true);
        }
    }

    /** See {@link #polarionProjectId}. */
    @VisibleForTesting
    public String getPolarionProjectId() {
        return polarionProjectId;
    }

    @VisibleForTesting
    /* package */ void setPolarionProjectId(String polarionProjectId) {
        this.polarionProjectId = polarionProjectId;
    }

    @VisibleForTesting
    /* package */ void setSpecItemSpaceName(String specItemSpaceName) {
        this.specItemSpaceName = specItemSpaceName;
    }

    @VisibleForTesting
    /* package */ void setIncludedDocumentRegex(List<String> includedDocuments) {
        // Replaces the list reference instead of copying it.
        this.includedDocumentRegexps = includedDocuments;
    }

    @VisibleForTesting
    /* package */ void setIncludedWorkItemTypes(List<String> includedWorkItemTypes) {
        // Builds one abbreviation per type with WorkItemUtils, keeping the input order.
        List<String> abbreviations = includedWorkItemTypes.stream()
                .map(WorkItemUtils::generateWorkItemNameAbbreviation).collect(Collectors.toList());
        // zip pairs the two lists by position, so each type is matched with the abbreviation
        // generated from it.
        this.includedWorkItemTypes = PairList.zip(includedWorkItemTypes, abbreviations);
    }
}
