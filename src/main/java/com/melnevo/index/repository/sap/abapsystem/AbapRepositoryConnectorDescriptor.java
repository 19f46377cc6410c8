/*
 * Describes the ABAP Git connector for project configuration. It exposes the SAP connection, an
 * ABAP text filter and an ABAP content exclude, and hides inherited Git options that do not apply.
 * init rejects a missing connection and captures the global storage system, which getRepositoryUrl
 * needs later, so init must run first. When triggers are built, setCommonParameters passes the
 * project id and the connection identifier to AbapRepositoryConnector and maps its Git info index
 * to a per-repository name. setContentUpdaterParameters prepends built-in AMDP text filters and
 * generated-code patterns to the user's lists and forces the ABAP encoding. getConcatenatedUrl
 * derives the repository path from the working directory and the connection identifier;
 * AbapProjectUtils parses that same path back.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.migration.ProjectVersion11DefaultTextFilterMigration;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.SapSystemConnection;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import com.melnevo.index.repository.git.GitUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implementation of {@link RepositoryConnectorDescriptorBase} for ABAP connectors. The most relevant difference
 * to other connectors is the exposure of the parameter {@link #sapConnectionIdentifier} to the trigger configuration.
 */
public class AbapRepositoryConnectorDescriptor extends RepositoryConnectorDescriptorBase {

    /** Name of the SAP connection parameter */
    public static final String SAP_CONNECTION_PARAMETER_NAME = "SAP connection";

    /** Name of the ABAP text filter parameter */
    public static final String ABAP_TEXT_FILTER_PARAMETER_NAME = "Text filter (ABAP)";

    /** Name of the content exclude parameter */
    public static final String ABAP_CONTENT_EXCLUDE_PARAMETER_NAME = "Content exclude (ABAP)";

    /** The default branch name */
    public static final String DEFAULT_BRANCH_NAME = "master";

    /** The connection to the SAP system to associate the trigger with. */
    @ConfigExposed(name = SAP_CONNECTION_PARAMETER_NAME, description = "The SAP connection used for exports to this "
            + "repository.")
    private SapSystemConnection sapConnectionIdentifier;

    /**
     * These user regexes are appended after the built-in AMDP filters in
     * setContentUpdaterParameters.
     */
    @ConfigExposed(name = ABAP_TEXT_FILTER_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT,
            description =
                    "A list of regular expressions describing what parts of a file should be excluded from "
                            + "analysis, e.g. generated code. The syntax conforms to Java regular expressions. "
                            + "Multiple patterns can be separated by line break or comma. Code for AMDP (ABAP Managed "
                            + "Database Procedures) are excluded by default and must not be defined here.\n"
                            + "Make sure to escape reserved characters like '(', ')' or '.' as well as commas "
                            + "properly with the escape character '\\'. \n"
                            + "Lines starting with '##' are ignored.",
            multilineText = true)
    protected final List<String> abapTextFilter = new ArrayList<>();

    /**
     * These user regexes are appended after GENERATED_CODE_PATTERNS, so both the defaults and the
     * user filters apply.
     */
    @ConfigExposed(name = ABAP_CONTENT_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED,
            description = "A comma-separated list of filters that removes the complete content of an file (i.e., " +
                    "content is shown in grey and not analyzed) based on a regular expression matched against the " +
                    "file's content. The syntax conforms to Java regular expressions." +
                    "The provided regex must match a substring of the file's content, i.e. 'generated' (without " +
                    "quotes) will exclude all files containing the substring 'generated'. The filters implicitly " +
                    "include some typical patterns for generated code in ABAP." +
                    "\nMake sure to escape reserved characters like '(', ')' or '.' as well as commas " +
                    "properly with the escape character '\\'. \n" +
                    "Lines starting with '##' are ignored.",
            multilineText = true)
    private final List<String> abapContentExclude = new ArrayList<>();

    /**
     * This is set in init and is null before that, so getRepositoryUrl depends on init having run.
     */
    private SchemaAwareStorageSystem globalStorageSystem;

    /** Patterns marking typical generated ABAP code. */
    private static final List<String> GENERATED_CODE_PATTERNS = new ArrayList<>(Arrays.asList(
            "(?i)(?m)^\\*\\*\\* Achtung !!! Diese Zeile bei manuellen .nderungen unbedingt l.schen !",
            "(?i)(?m)^\\*\\s+Dieser Baustein wurde generiert",
            "(?i)(?m)^\\*\\s+Dieses Include wird durch das Programm .*? erzeugt",
            "(?i)(?m)^\\*\\s+generation date: \\d\\d\\.\\d\\d\\.\\d\\d\\d\\d at \\d\\d:\\d\\d:\\d\\d",
            "(?i)(?m)^\\*\\s+regenerated at \\d\\d\\.\\d\\d\\.\\d\\d\\d\\d \\d\\d:\\d\\d:\\d\\d by",
            "(?i)(?m)^\\s*BEGIN_DATA OBJECT\\.\\s+\"\\s+Do not change\\.\\. DATA is generated",
            "(?i)(?m)^\\s*\\*\\$\\*\\$ Generated",
            "(?i)(?m)^\\s*\\*\\s+THIS IS A GENERATED FUNCTION MODULE. NEVER CHANGE IT MANUALLY",
            "(?i)(?m)^\\s*\\*\\s+never change it manually. please!",
            "(?i)(?m)\\s*\\*&\\s+Generated code for the MODEL PROVIDER BASE CLASS",
            "(?i)(?m)\\s*\\*&\\*\\s+This class has been generated",
            "(?i)(?m)^\\s*interfaces /BOBF/IF_LIB_CONSTANTS ?\\.",
            "(?i)(?m)NEVER MODIFY THIS CLASS",
            "(?i)(?m)\\*===> Generated by program"
    ));

    /**
     * autoExpose registers the annotated fields as options. Text filter, Content exclude and
     * Encoding are hidden because the ABAP fields and the fixed ABAP encoding stand in for them.
     * The branch options are hidden, so the default branch "master" applies.
     */
    public AbapRepositoryConnectorDescriptor() {
        super(ERepositoryConnector.ABAP_GIT, DEFAULT_BRANCH_NAME);
        autoExpose();

        hideOption("Default branch name");
        hideOption("Included branches");
        hideOption("Excluded branches");
        hideOption("Enable branch analysis");
        hideOption("Polling interval");
        hideOption("Language mapping");
        hideOption("Source library connector");
        hideOption("Encoding");
        hideOption("Branch transformation");
        hideOption("Text filter");
        hideOption("Content exclude");
    }

    /** {@inheritDoc} */
    @Override
    public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
        // Both a null connection and an empty one fail configuration, so later methods can
        // dereference sapConnectionIdentifier without a check.
        if (sapConnectionIdentifier == null || sapConnectionIdentifier.isEmpty()) {
            throw new ProjectConfigurationException("No SAP connection selected.");
        }
        try {
            globalStorageSystem = context.getGlobalStorageSystem();
        } catch (StorageException e) {
            throw new ProjectConfigurationException(e);
        }
    }

    @Override
    public String getName() {
        // This name is the type string that AbapProjectUtils compares connector configurations
        // against.
        return ERepositoryConnector.ABAP_GIT.getReadableName();
    }

    @Override
    public String getRepositoryUrl() throws StorageException {
        ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
        // This is the same path that AbapRepositoryConnector.getRepositoryUri builds for the
        // connection, so both sides point at one repository.
        return getConcatenatedUrl(sapConnectionIdentifier.getConnectionIdentifier(), optionIndex);
    }

    /** {@inheritDoc} */
    @Override
    protected String getChangeRetrieverBlockName() {
        // The full class name is used as the block name, whereas AbapProjectUtils builds trigger
        // names from the simple name.
        return AbapChangeRetriever.class.getName();
    }

    /** {@inheritDoc} */
    @Override
    protected String getContentUpdaterBlockName() {
        return AbapContentUpdater.class.getName();
    }

    @Override
    protected boolean validateRevision(String revision) {
        // Revisions are accepted only if GitUtils.isCommitHashOrHeadRef accepts them.
        return GitUtils.isCommitHashOrHeadRef(revision);
    }

    /** {@inheritDoc} */
    @Override
    protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        super.createIndexes(proxy);

        // The per-repository index name created here must match the name set by renameIndex in
        // setCommonParameters. Otherwise the connector's Git info index would not resolve.
        proxy.createProjectIndex(GitRepositoryInfoIndex.class,
                GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
    }

    /** {@inheritDoc} */
    @Override
    protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // These two parameters fill the projectId and sapConnectionIdentifier step parameters of
        // AbapRepositoryConnector.
        trigger.addBlockParameter(AbapRepositoryConnector.PROJECT_ID_PARAMETER, getProjectId().toString());
        trigger.addBlockParameter(AbapRepositoryConnector.SAP_CONNECTION_IDENTIFIER_PARAMETER, getSapConnectionIdentifier());
        // "git-repository-infos" is the index name declared on
        // AbapRepositoryConnector.gitInfoIndex. It is redirected here to the index created in
        // createIndexes.
        trigger.renameIndex("git-repository-infos",
                GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
        super.setCommonParameters(trigger, proxy);
    }

    /** {@inheritDoc} */
    @Override
    protected void setContentUpdaterParameters(TriggerBuilder trigger,
                                               Collection<ELanguage> configuredLanguages) {
        // add default abap text filters
        for (String filter : ProjectVersion11DefaultTextFilterMigration.DEFAULT_AMDP_TEXT_FILTERS) {
            // we need the escaped characters to have the character in their in-memory form, so we have to
            // unescape the filter from the current text filter setup step
            textFilter.add(StringUtils.unescapeChars(filter,
                    CollectionUtils.asMap(Pair.createPair(",", "\\,"))));
        }
        // add user-defined filters as last step to use the same behavior as with other parameters
        textFilter.addAll(abapTextFilter);

        // add default generated code filters
        contentExclude.addAll(GENERATED_CODE_PATTERNS);
        // add user-defined filters as last step to use the same behavior as with other parameters
        contentExclude.addAll(abapContentExclude);

        // we prohibit setting of the encoding
        encodingName = AbapUtils.ABAP_ENCODING.name();
        // The superclass is called last so that it sees the merged filter lists and the forced
        // encoding.
        super.setContentUpdaterParameters(trigger, configuredLanguages);
    }

    public String getSapConnectionIdentifier() {
        return sapConnectionIdentifier.getConnectionIdentifier();
    }

    /** Used for testing. Sets the {@link #sapConnectionIdentifier} attribute. */
    @VisibleForTesting
    public void setSapConnectionIdentifierForTesting(SapSystemConnection sapSystemConnection) {
        // This bypasses init's null and empty check, so tests must pass a usable connection.
        sapConnectionIdentifier = sapSystemConnection;
    }

    /** Returns the URL used by the index to clone the GIT repository. */
    public static String getConcatenatedUrl(String sapConnectionIdentifier,
                                            ServerOptionIndex optionIndex) throws StorageException {
        // For working directory "/opt/w" and identifier "PRD", the pieces join to
        // "/opt/w/sap.abap.system/PRD/git". AbapProjectUtils.CONFIGURATION_ID_PATTERN extracts
        // "PRD" back from this path.
        List<String> gitPathContents =
                Arrays.asList(MelnevoWorkingDirectoryOption.getWorkingDirectory(optionIndex),
                        "sap.abap.system", sapConnectionIdentifier, "git");
        // File.separator differs by platform, so the joined path is normalized to give a single
        // separator form.
        String concatenatedUrl = StringUtils.concat(gitPathContents, File.separator);
        return UniformPathUtils.normalizeAllSeparators(concatenatedUrl);
    }
}
