/*
 * Configures an RTC connector whose work items serve as specification items. validate runs the
 * base checks, then checks the start timestamp, then makes sure each configured link role name is
 * one that ERtcWorkItemLinkRole knows. passParametersToSpecItemSynchronizer writes projects, item
 * types, timestamp, field filter, custom fields and link roles into the TriggerBuilder for
 * RtcSpecItemSynchronizer. Account checks go to RtcConnectorUtils.
 */
package com.melnevo.index.requirements_tracing.connectors.rtc;

import com.melnevo.index.issues.rtc.RtcConnectorUtils;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.tools.rtc.model.ERtcWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.triggers.rtc.RtcSpecItemSynchronizer;

import java.util.List;

import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** A Descriptor for the RTC Connector with work items as specification items. */
public class RtcRequirementsManagementToolConnectorDescriptor
        extends RequirementsManagementToolConnectorDescriptorBase {

    private static final String ITEM_TYPES_PARAMETER_NAME = "Item types";
    /**
     * Used as the description of the item types option below.
     */
    private static final String ITEM_TYPES_PARAMETER_DESCRIPTION =
            "The types of work items to retrieve. Leave empty for all item types. Specify type abbreviations used in the"
                    + " UI after the arrow symbol, e.g. Task -> T";

    /**
     * Defaults to a single pair, Task with abbreviation T.
     */
    @ConfigExposed(name = ITEM_TYPES_PARAMETER_NAME, description = ITEM_TYPES_PARAMETER_DESCRIPTION, visibility =
            EConfigVisibility.ADVANCED)
    private PairList<String, String> itemTypes = PairList.from("Task", "T");

    /**
     * Empty by default; each project added becomes one "project" block parameter.
     */
    @ConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description =
            "The projects (or products) in the RTC tracker that specification items are extracted from.")
    private List<String> projects = CollectionUtils.emptyList();

    @ConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT, description =
            "The change timestamp of the oldest item to retrieve.")
    private String changedSince = "1970-01-01";

    /**
     * Stays null unless configured, and is still passed as "field-filter" in that case.
     */
    @ConfigExposed(name = "Field filter expression", visibility = EConfigVisibility.EXPERT, description =
            "A pattern to filter work items based on their fields. This is sent to the Reportable REST API "
                    + "and will be concatenated with a logical AND to any existing filters.")
    protected String additionalFieldFilter = null;

    /**
     * Maps a field name or ID to whether it is user defined; each pair is sent to the trigger as
     * its own "custom-field" parameter.
     */
    @ConfigExposed(name = "Custom Fields", visibility = EConfigVisibility.ADVANCED, description =
            "Custom fields to be included. This is a pair list of the field's name or id and a boolean"
                    + " indicating whether the field is user defined (true) or a standard field in RTC. For standard"
                    + " fields, the id must be specified; for user defined fields, the display name. Example: 'target -> false,"
                    + " Blocked -> true'")
    private PairList<String, Boolean> customFields = new PairList<>();

    /**
     * Defaults to the readable name of the parent role; validateLinkTypes rejects names that do
     * not map back to a role.
     */
    @ConfigExposed(name = "Included work item link roles", visibility = EConfigVisibility.EXPERT, description =
            "Links between work items to be included.")
    private List<String> additionalWorkItemLinks = List.of(ERtcWorkItemLinkRole.PARENT.getReadableLinkRole());

    public RtcRequirementsManagementToolConnectorDescriptor() {
        super(ERequirementsManagementTool.RTC);
        autoExpose();
    }

    @Override
    public Class<RtcSpecItemSynchronizer> getSpecItemSynchronizerClass() {
        return RtcSpecItemSynchronizer.class;
    }

    @Override
    protected void passParametersToSpecItemSynchronizer(TriggerBuilder issueTrackerTriggerBuilder)
            throws ConnectorValidationException {
        // The pair-list call keeps each item type together with its abbreviation.
        issueTrackerTriggerBuilder.addBlockParameters("project", projects);
        issueTrackerTriggerBuilder.addPairListStepParameter("item-type", itemTypes);
        issueTrackerTriggerBuilder.addTimestampBlockParameter("initial-timestamp", changedSince);
        issueTrackerTriggerBuilder.addBlockParameter("field-filter", additionalFieldFilter);
        // Adds one parameter per custom field, indexed so name and flag stay aligned. For example,
        // the pair target with false becomes a parameter pair built from "target" and "false".
        for (int i = 0; i < customFields.size(); i++) {
            issueTrackerTriggerBuilder.addBlockParameter("custom-field", AnalysisStepParameter.buildParameterPair(
                    customFields.getFirst(i), Boolean.toString(customFields.getSecond(i))));
        }
        // Sends the readable link role names that validation accepted.
        issueTrackerTriggerBuilder.addBlockParameters("work-item-links", additionalWorkItemLinks);
    }

    /**
     * Tells the base class to strip a trailing slash from the configured URL for this connector.
     */
    protected boolean shouldStripTrailingSlashFromUrl() {
        return true;
    }

    @Override
    public void validate() throws ConnectorValidationException {
        // Checks run in order and the first failure is thrown: base validation, then the
        // timestamp, then the link role names.
        super.validate();

        ConnectorUtils.validateTimestamp(changedSince);
        validateLinkTypes();
    }

    /**
     * An empty list passes. Otherwise the first name whose type lookup returns null aborts
     * validation and is named in the message.
     */
    private void validateLinkTypes() throws ConnectorValidationException {
        for (String link : additionalWorkItemLinks) {
            if (ERtcWorkItemLinkRole.getTypeForReadableLinkRole(link) == null) {
                throw new ConnectorValidationException(
                        link + " is not a valid name for a link between work items in RTC.");
            }
        }
    }

    protected void validateAccountDetails(String locationUri, String username, String password)
            throws ConnectorValidationException {
        // Delegates to the shared RTC utility so this connector checks account details the same
        // way it does.
        RtcConnectorUtils.validateAccountDetails(locationUri, username, password);
    }
}
