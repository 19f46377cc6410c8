package com.melnevo.index.requirements_tracing.triggers.polarion;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionFieldsImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionWorkItemImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.issue.IssueHistoryIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Polarion Synchronizer Trigger
 *
 * Scans the latest revision of Polarion WorkItems and stores these into the
 * {@link SpecItemIndex} and incorporates the history of all changes into the
 * {@link SpecItemHistoryIndex}
 */
public class PolarionSynchronizer extends IssueTrackerSynchronizerBase<SpecItem> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Public so that configuration code can refer to this parameter by the same name.
     */
    public static final String IGNORE_UPDATES_WITHOUT_CHANGED_FIELDS_PARAMETER_NAME =
            "ignore-updates-without-changed-fields";

    /** Index with the latest versions of all work items */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    protected SpecItemIndex specItemIndex;

    /** Index storing the change histories of all work items */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    protected SpecItemHistoryIndex specItemHistoryIndex;

    /**
     * Step parameters that (together) comprise the identification of a single
     * Polarion module
     */
    @StepParameterObject
    private final PolarionDocumentLocation polarionDocumentLocation = new PolarionDocumentLocation();

    /**
     * Defines the work item types from Polarion that should be included in the
     * configured synchronizer. Must be defined as a {@link PairList} with the first
     * element being the compact enum value of the items in the list and the second
     * value being the translated name of the work item type in the configured
     * Polarion project.<br/>
     * Compact enum values are for example: {@code bug}, {@code requirement} etc.
     */
    @StepParameter("Included work item types")
    private PairList<String, String> includedWorkItemTypes = new PairList<>();

    /**
     * Defines the work item link roles from Polarion that should be included in the
     * Synchronizer. Must be defined as a {@link List} of {@link String}s with the
     * elements being the IDs of the link roles to be added.<br/>
     * Polarion item link role IDs are for example: {@code parentModule},
     * {@code implements} etc.
     */
    @StepParameter(value = "Included work item link roles", optional = true)
    private List<String> includedWorkItemLinkRoles = new ArrayList<>();

    /** Index with the latest versions of all WorkItems */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex;

    /**
     * List of IDs of custom fields in Polarion that should be imported into
     * Melnevo
     */
    @StepParameter(value = "custom-fields", optional = true)
    private List<String> includedCustomFieldIds = new ArrayList<>();

    /**
     * Passed to the custom field configuration of the importer and defaults to false.
     */
    @StepParameter(value = IGNORE_UPDATES_WITHOUT_CHANGED_FIELDS_PARAMETER_NAME, optional = true)
    private boolean ignoreUpdatesWithoutChangedFields = false;

    /**
     * The {@link PolarionCustomFieldIndex} containing all available
     * {@code CustomFields} in the configured Polarion project
     */
    @GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
    private PolarionCustomFieldIndex polarionCustomFieldIndex;

    /**
     * {@link PolarionWorkItemLinkRoleIndex} contains all available
     * {@code PolarionWorkItemLinkRoles} in the configured Polarion project
     */
    @GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
    private PolarionWorkItemLinkRoleIndex polarionWorkItemLinkRoleIndex;

    /** Index of the Polarion work item types */
    @GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
    private PolarionWorkItemTypeIndex polarionWorkItemTypeIndex;

    /**
     * Nothing is prepared here; every scan builds its own importer and client from the current
     * parameters.
     */
    @Override
    protected void init() throws BugTrackerException {
    }

    @Override
    protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
        try {
            PolarionFieldsImporter fieldsImporter = new PolarionFieldsImporter(url, userName, password,
                    polarionDocumentLocation.getProjectId());

            // The work item types, custom field definitions and link roles are read first because
            // the import configuration below needs all three of them.
            List<PolarionWorkItemType> workItemTypes = fieldsImporter
                    .retrieveIncludedPolarionWorkItemTypes(polarionWorkItemTypeIndex, includedWorkItemTypes);

            // The custom field definitions are fetched for all included types, keyed by the
            // compact type ids, which are the first elements of each pair.
            TwoDimHashMap<String, String, ExternalToolIssueCustomField> customFields = fieldsImporter
                    .retrieveAndStoreCustomFieldDefinitions(
                            polarionCustomFieldIndex,
                            includedWorkItemTypes.extractFirstList());
            // The false flag is passed on unchanged to the importer; its meaning is defined there.
            List<PolarionWorkItemLinkRole> workItemLinkRoles = fieldsImporter
                    .retrieveAndStorePolarionWorkItemLinkRoles(polarionWorkItemLinkRoleIndex, false);

            PolarionImportConfiguration configuration = new PolarionImportConfiguration(polarionDocumentLocation,
                    new PolarionServiceClient.Credentials(url, userName, password), workItemTypes,
                    new PolarionImportConfiguration.CustomFieldConfiguration(customFields, includedCustomFieldIds,
                            ignoreUpdatesWithoutChangedFields),
                    workItemLinkRoles, includedWorkItemLinkRoles, connectorId, Instant.ofEpochMilli(initialTimestamp));
            PolarionWorkItemImporter importer = new PolarionWorkItemImporter(configuration);
            // The work items are written to the latest, history and revision cache indexes in one
            // pass.
            importer.importWorkItems(specItemIndex, specItemHistoryIndex, specItemLatestRevisionCacheIndex);
        } catch (PolarionClientException | PolarionServerException ex) {
            // Client and server errors are only logged, so the scan ends without an exception and
            // the failure reaches callers only through the log. Storage errors still propagate.
            LOGGER.error("Failed to import specification items: " + ex.getMessage(), ex);
        }
    }

    @Override
    protected IssueIndexBase<SpecItem> getIssueIndex() {
        return specItemIndex;
    }

    @Override
    protected IssueHistoryIndexBase<SpecItem> getIssueHistoryIndex() {
        return specItemHistoryIndex;
    }
}
