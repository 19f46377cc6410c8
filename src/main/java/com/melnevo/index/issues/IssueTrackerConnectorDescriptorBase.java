/*
 * Turns the configuration of an issue-tracker or requirements-management connector into a project
 * trigger that runs a synchronizer. The constructor checks the connector type before handing it to
 * the superclass. When the project is configured, the subclass names a synchronizer class. The
 * base class rejects that class unless it is annotated with the IGNORE_FOR_ROLLBACK hint.
 * Otherwise it adds the polling interval, account and connector id, and then calls a subclass hook
 * for extra parameters.
 */
package com.melnevo.index.issues;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.CredentialsBasedConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.IConnectorEnum;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for connector descriptors for issue trackers.
 *
 */
public abstract class IssueTrackerConnectorDescriptorBase extends CredentialsBasedConnectorDescriptorBase {
    /**
     * Only these two connector types pass the constructor's check.
     */
    private static final Set<EConnectorType> ALLOWED_CONNECTOR_TYPES = Collections
            .unmodifiableSet(EnumSet.of(EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL, EConnectorType.ISSUE_TRACKER));

    /**
     * "Polling interval (seconds)"
     */
    @ConfigExposed(name = "Polling interval (seconds)", description = "The interval used for polling the server (default: "
            + 600 + ").", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false)
    protected int pollingIntervalSeconds = 600;

    /**
     * @param extension  The connector enum of this connector descriptor.
     * @param connectorType The connector type.
     */
    protected IssueTrackerConnectorDescriptorBase(IConnectorEnum<?> extension, EConnectorType connectorType) {
        // The check is called inside the super arguments because no statement may come before
        // super, so an invalid type is caught before the superclass constructor runs.
        super(extension, assertCorrectType(connectorType));
    }

    /**
     * Post-condition: is not null and in {@link #ALLOWED_CONNECTOR_TYPES}
     */
    private static EConnectorType assertCorrectType(EConnectorType type) {
        CCSMAssert.isNotNull(type, () -> String.format("Expected \"%s\" to be not null", "connectorType"));
        // When the check fails, the message names the rejected type and the allowed set.
        CCSMAssert.isTrue(ALLOWED_CONNECTOR_TYPES.contains(type),
                () -> String.format("Expected \"%s\" (%s) to be in: %s", "connectorType", type,
                        ALLOWED_CONNECTOR_TYPES));
        // Returns its argument unchanged so it can be used inline in the super call.
        return type;
    }

    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createTrigger(createIssueTrackerSynchronizer(), getConnectorIdentifier());
    }

    private TriggerBuilder createIssueTrackerSynchronizer() throws ProjectConfigurationException {
        Class<? extends IssueTrackerSynchronizerBase<?>> synchronizerClass = getIssueTrackerSynchronizerClass();

        AnalysisStep analysisStep = synchronizerClass.getAnnotation(AnalysisStep.class);
        // A class with no AnalysisStep annotation is rejected the same way as one whose hints lack
        // IGNORE_FOR_ROLLBACK.
        if (analysisStep == null || Arrays.stream(analysisStep.hints())
                .noneMatch(hint -> hint == EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)) {
            throw new ProjectConfigurationException("Issue connectors should have the "
                    + EAnalysisStepParameter.IGNORE_FOR_ROLLBACK + " scheduling hint set!");
        }

        TriggerBuilder triggerBuilder = new TriggerBuilder(synchronizerClass);
        // The same interval is passed to the synchronizer and, below, used as the trigger period.
        // The default 600 gives "600" for both, so polling runs every ten minutes.
        triggerBuilder.addBlockParameter(IssueTrackerSynchronizerBase.POLLING_INTERVAL_SECONDS_PARAMETER,
                String.valueOf(pollingIntervalSeconds));
        // Uses the account identifier held by the credentials-based superclass.
        triggerBuilder.addBlockParameter("account-identifier",
                accountIdentifier.getAccountIdentifier());
        triggerBuilder.addBlockParameter(IssueTrackerSynchronizerBase.CONNECTOR_ID_PARAMETER,
                getConnectorIdentifier());
        triggerBuilder.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
                String.valueOf(pollingIntervalSeconds));

        // The hook runs after the base parameters are set, so subclasses add to them.
        configureAdditionalIssueTrackerParameters(triggerBuilder);

        return triggerBuilder;
    }

    /**
     * The returned class must carry the annotation checked above, or project configuration fails.
     */
    protected abstract Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass();

    /**
     * Sets dynamic / implementation specific parameters for the derived issue
     * reader.
     *
     * @throws ProjectConfigurationException if any error occurs
     */
    protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
            throws ProjectConfigurationException {
        // nothing required by default
    }

}
