package com.melnevo.index.findings.eslint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Synchronizer that executes the target executable (eslint.js) and adds the produced findings to the index. Uses
 * ProcessBuilder to run eslint on the temporary analysis folder that is passed on the command line.
 * Also it adds the findings to the index.
 */
public class ESLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

    /** {@link Logger}. */
    private static final Logger LOGGER = LogManager.getLogger();
    /** The partition under which the ESLint findings will be stored in the store */
    private static final String FINDING_PARTITION = "eslint-internal";

    /** Executable for node in case of system running on Unix. */
    public static final String NODE_EXECUTABLE_UNIX = "node";

    /** Executable for node in case of system running on Windows. */
    public static final String NODE_EXECUTABLE_WINDOWS = "node.exe";

    /** Path to the bundled eslint installation in the extracted zip file. */
    private static final String BUNDLED_ESLINT_PATH = "eslint/bin/eslint.js";

    /**
     * The set of file extensions that can be processed by ESLint.
     */
    private static final Set<String> SUPPORTED_FILE_EXTENSIONS = Set.of(ELanguage.JAVASCRIPT.getFileExtensions());

    /** Parameter name that may contain an external configuration file */
    public static final String SETTINGS_FILE_PARAMETER = "settings-file";

    /**
     * The name of the parameter that specifies the set of rules that should be active in the generated ESLint
     * configuration file
     */
    public static final String ACTIVE_FINDING_GROUP_NAMES_PARAMETER = "active-finding-group-names";

    /** Name of the generated ESLint configuration file */
    private static final String ESLINTRC_JSON = ".eslintrc.json";

    /**
     * External configuration file which will be used instead of the generated configuration file.
     */
    @StepParameter(value = SETTINGS_FILE_PARAMETER, optional = true)
    private String settingsFile = null;

    /**
     * ESLint rules which should be active in the generated configuration file. If a
     * {@link ESLintFindingsSynchronizer#settingsFile} is used, this option will be ignored as the inner file will be
     * used.
     */
    @StepParameter(ACTIVE_FINDING_GROUP_NAMES_PARAMETER)
    private List<String> activeESLintRules;

    public ESLintFindingsSynchronizer() {
        super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
    }

    @Override
    protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
        CanonicalFile analysisDir = getTempFile("files", "");
        try {
            FileSystemUtils.mkdir(analysisDir);
            List<String> relativeFilePaths = createTemporaryFiles(analysisDir, tokenElements,
                    work -> work);

            if (relativeFilePaths.isEmpty()) {
                // When no temporary files were written, ESLint is never started and the result is
                // empty.
                return Optional.empty();
            }
            File eslintDir = NativeLibUtil.extractNativeZip(ESLintFindingsSynchronizer.class, "eslint.zip");
            Optional<String> result = execute(eslintDir, analysisDir, tokenElements);
            result = result.map(report -> postProcessFindingResults(report, analysisDir));
            return result;
        } catch (IOException | SolmeRioException e) {
            // IOException and SolmeRioException are both rewrapped with the list of affected uniform
            // paths. An inner SolmeRioException therefore ends up as the cause.
            throw new SolmeRioException(getErrorMessage(tokenElements), e);
        } finally {
            // The temp directory is removed on every path, including early return and failure. The
            // report path fix-up must therefore happen before this point.
            FileSystemUtils.deleteRecursively(analysisDir);
        }
    }

    /** Executes ESLint and returns its report. */
    private Optional<String> execute(File eslintDir, File analysisDir, List<TokenElementInfo> tokenElements)
            throws SolmeRioException, IOException {

        assertConfigFileExtensionsIsAllowed(settingsFile);

        File eslintConfigFile = copyConfigFiles(analysisDir);

        ProcessBuilder builder = new ProcessBuilder(getESLintCommand(eslintDir, analysisDir, eslintConfigFile));
        // ESLint runs with the analysis dir as working dir, which makes the absolute paths in its
        // report begin with this dir. NODE_PATH lets node resolve modules from the extracted
        // bundle.
        builder.directory(analysisDir);
        builder.environment().put("NODE_PATH", eslintDir.getAbsolutePath());

        ProcessUtils.ExecutionResult executionResult = ProcessUtils.execute(builder);
        String errorOutput = executionResult.getStderr();
        // Any non-blank stderr output aborts the run, so ESLint warnings printed to stderr also
        // fail the job.
        if (errorOutput != null && errorOutput.trim().length() > 0) {
            // "No files matching the pattern" with a custom settings file means the configuration
            // excludes the analysed files. That case is logged and yields no report instead of
            // failing. Without a custom settings file the same message is treated as an error.
            if (errorOutput.contains("No files matching the pattern") && settingsFile != null) {
                LOGGER.warn(
                        "You are using the custom ESLint configuration " + settingsFile + " which does not include " +
                                "all compatible files. Please update the configuration accordingly. Otherwise no " +
                                "findings will be produced for the following files:\n" + CollectionUtils
                                .map(tokenElements, BasicTokenElementInfo::getUniformPath));
                return Optional.empty();
            }
            throw new SolmeRioException("ESLint error: " + errorOutput);
        }

        String output = executionResult.getStdout();
        // A successful run must still print a report. Empty stdout is treated as an error rather
        // than as "no findings".
        if (output == null || output.trim().length() == 0) {
            throw new SolmeRioException("No output received from ESLint.");
        }

        return Optional.of(output);
    }

    /**
     * Fix up finding result paths by removing absolute path into the temp folder which is the execution working dir for
     * ESLint. After that only a relative path is left.
     */
    private static String postProcessFindingResults(String result, CanonicalFile rootDirectory) {
        // Backslashes are turned into forward slashes so a Windows temp path matches the paths
        // ESLint writes into the report. For example, C:\tmp\files becomes C:/tmp/files, and then
        // "C:/tmp/files/" is stripped. This assumes ESLint reports paths with forward slashes.
        String tempDirectoryPath = rootDirectory.getCanonicalPath().replaceAll("\\\\", "/");
        // The trailing slash is included so that only the directory prefix is removed and the
        // result has no leading separator. Every occurrence in the report is replaced, not only
        // those in file name attributes.
        return result.replace(tempDirectoryPath + "/", "");
    }

    /**
     * Build error message considering the Tokens that have been part of this job.
     */
    private static String getErrorMessage(List<TokenElementInfo> tokenElementInfos) {
        return "Failed to execute ESLint for " + CollectionUtils.map(tokenElementInfos, BasicTokenElementInfo::getUniformPath);
    }

    private File copyConfigFiles(File analysisDir) throws IOException, JsonSerializationException {
        // The bundled tsconfig.json is copied next to the sources on every run, whether or not a
        // custom settings file is used.
        Resource.of(getClass(), "tsconfig.json").copyTo(new File(analysisDir, "tsconfig.json"));

        if (checkSettingsFile(settingsFile)) {
            File sourceSettingsFile = new File(settingsFile);
            // The custom settings file keeps its original file name inside the analysis dir.
            File targetFile = new File(analysisDir, sourceSettingsFile.getName());
            FileSystemUtils.copyFile(sourceSettingsFile, targetFile);
            return targetFile;
        } else {
            return generateProjectSpecificConfigFile(analysisDir);
        }
    }

    /**
     * Creates a custom ESLint configuration file for the analysis of JS, TS and TSX files and returns the File object
     * of it. If a {@link ESLintFindingsSynchronizer#settingsFile} is used, this method will not be called as the inner
     * file will be used.
     */
    private File generateProjectSpecificConfigFile(File analysisDir)
            throws JsonSerializationException, IOException {
        File targetFile = new File(analysisDir, ESLINTRC_JSON);

        List<String> jsRules = new ArrayList<>();
        List<String> tsRules = new ArrayList<>();
        List<String> reactRules = new ArrayList<>();
        initializeActiveAnalysisRules(jsRules, tsRules, reactRules);

        String jsonString = Resource.of(getClass(), "eslintrc.json").getContent();
        ObjectNode rootNode = (ObjectNode) JsonUtils.deserializeFromJson(jsonString);

        // The override order is fixed by the bundled template: index 0 is JSX, 1 is TS and 2 is
        // TSX. Reordering the template would attach the rules to the wrong file types.
        JsonNode overrides = rootNode.findValue("overrides");
        ObjectNode jsxRulesOverride = (ObjectNode) overrides.get(0);
        ObjectNode tsRulesOverride = (ObjectNode) overrides.get(1);
        ObjectNode tsxRulesOverride = (ObjectNode) overrides.get(2);

        attachRulesToNode(jsRules, rootNode);
        attachRulesToNode(reactRules, jsxRulesOverride);
        attachRulesToNode(tsRules, tsRulesOverride);
        // TSX files get both TypeScript and React rules. A rule with neither prefix reaches TSX
        // only through the root rules.
        attachRulesToNode(Stream.concat(tsRules.stream(), reactRules.stream()).collect(Collectors.toList()),
                tsxRulesOverride);

        JsonUtils.getObjectMapper().writeValue(targetFile, rootNode);
        return targetFile;
    }

    private void initializeActiveAnalysisRules(List<String> jsRules, List<String> tsRules,
                                               List<String> reactRules) {
        // Rules are sorted by prefix only. For example, "@typescript-eslint/no-unused-vars" goes
        // to TS, "react/jsx-key" goes to React, and "eqeqeq" goes to JS.
        activeESLintRules.forEach(rule -> {
            if (rule.startsWith("@typescript-eslint/")) {
                tsRules.add(rule);
            } else if (rule.startsWith("react/")) {
                reactRules.add(rule);
            } else {
                jsRules.add(rule);
            }
        });
    }

    private static void attachRulesToNode(List<String> rules, ObjectNode node) {
        ObjectNode jsRulesNode = JsonUtils.getObjectMapper().createObjectNode();
        rules.forEach(rule -> jsRulesNode.set(rule, getNodeForRule(rule)));
        // Any "rules" object already in the node is replaced rather than merged.
        node.set("rules", jsRulesNode);
    }

    /**
     * Returns the rule level for {@code rule}. Returns an {@link ArrayNode} of all the rules that require additional
     * configuration apart from the rule severity. Returns a {@link TextNode} for all other rules.
     */
    private static JsonNode getNodeForRule(String rule) {
        // Only new-cap needs options. Every other rule is enabled with severity "error" alone.
        if (rule.equals("new-cap")) {
            return getNodeForNewCapRule();
        } else {
            return new TextNode("error");
        }
    }

    /**
     * Returns a node for with options assigned to the {@code new-cap} rule so that they can be set in the configuration
     * correctly.
     */
    private static ArrayNode getNodeForNewCapRule() {
        ArrayNode arrayNode = JsonUtils.getObjectMapper().createArrayNode();
        arrayNode.add(new TextNode("error"));
        ObjectNode objectNode = JsonUtils.getObjectMapper().createObjectNode();
        ArrayNode exceptionsNode = JsonUtils.getObjectMapper().createArrayNode();
        // These exceptions allow calls like Component(...) and Input(...) without new.
        exceptionsNode.add("Component");
        exceptionsNode.add("ViewChild");
        exceptionsNode.add("Input");
        exceptionsNode.add("Output");
        objectNode.set("capIsNewExceptions", exceptionsNode);
        arrayNode.add(objectNode);
        return arrayNode;
    }

    @Override
    protected ListMap<String, IndexFinding> parseReport(String reportContent) throws StorageException {
        ESLintReportReader reportReader = new ESLintReportReader(pathLookupIndex.createLoggingPreloadedLookup());
        try {
            return reportReader.parseReport(reportContent);
        } catch (SolmeRioException e) {
            throw new StorageException(e);
        }
    }

    private static List<String> getESLintCommand(File eslintDirectory, File folder, File eslintConfigFile) {
        List<String> command = new ArrayList<>();
        // The Unix executable name is always used, even though a Windows name is defined.
        command.add(NODE_EXECUTABLE_UNIX);
        command.add(new File(eslintDirectory, BUNDLED_ESLINT_PATH).getAbsolutePath());
        command.add("--format");
        command.add("checkstyle");
        // --no-eslintrc keeps configuration files found in the analysed folder from being picked
        // up, so only the file passed via --config applies.
        command.add("--no-eslintrc");
        command.add("--config");
        command.add(eslintConfigFile.getAbsolutePath());
        command.add(folder.getAbsolutePath());

        return command;
    }
}
