/*
 * Finds, for a merge request, the architecture components that have a spec item mapping and files
 * changed in the request, and reports each such component with the spec items it maps to. The
 * constructor opens all indexes once: the repository log, log file and spec item indexes without a
 * history option, the type, dependency, token element and architecture assessment indexes at the
 * source branch head. computeArchitectureComponentSpecItemDelta first gathers the merge request
 * churn, the type-to-file lookup and the architecture definitions, then annotates each
 * architecture before checking its components. A component yields a delta only when it has a
 * mapping, matched types, mapped spec item ids and at least one changed file.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.architecture.assessment.ArchitectureAnnotator;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Class for determining the impact of a merge requests based on spec items mapped to architecture components. */
public class ArchitectureComponentSpecItemMapper {

    private static final Logger LOGGER = LogManager.getLogger();

    private final RepositoryLogIndex repositoryLogIndex;

    private final RepositoryLogFileIndex repositoryLogFileIndex;

    /**
     * Opened with the "content" argument at the source head; used only to read architecture
     * definitions from their paths.
     */
    private final TokenElementIndex tokenElementIndexAtSourceHead;

    /**
     * Supplies the paths of all architectures present at the source head.
     */
    private final ArchitectureAssessmentIndex architectureAssessmentIndexAtSourceHead;

    private final TypeIndex typeIndexAtSourceHead;

    private final TypeDependencyIndex typeDependencyIndexAtSourceHead;

    private final SpecItemIndex specItemIndex;

    /**
     * Turns a component's spec item mapping string into spec item ids, backed by the spec item
     * history index and both storage systems.
     */
    private final SpecItemMappingToIdsEvaluator specItemMappingToIdsEvaluator;

    /**
     * Describes the merge request whose log file entries make up the churn.
     */
    private final MergeBaseInfo mergeBaseInfo;

    /** Constructor */
    public ArchitectureComponentSpecItemMapper(HistoryAccessOption historyAccessOptionAtSourceHead,
                                               SchemaAwareStorageSystem projectStorageSystem,
                                               SchemaAwareStorageSystem globalStorageSystem,
                                               MergeBaseInfo mergeBaseInfo)
            throws StorageException {

        repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);

        repositoryLogFileIndex = projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);

        typeIndexAtSourceHead = projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccessOptionAtSourceHead);

        typeDependencyIndexAtSourceHead = projectStorageSystem.openProjectIndex(TypeDependencyIndex.class,
                historyAccessOptionAtSourceHead);

        specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class, null);

        tokenElementIndexAtSourceHead = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content",
                historyAccessOptionAtSourceHead);

        architectureAssessmentIndexAtSourceHead = projectStorageSystem.openProjectIndex(ArchitectureAssessmentIndex.class,
                historyAccessOptionAtSourceHead);

        specItemMappingToIdsEvaluator = new SpecItemMappingToIdsEvaluator(
                projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null), globalStorageSystem,
                projectStorageSystem, null);

        this.mergeBaseInfo = mergeBaseInfo;
    }

    /**
     * Computes the architecture component spec item delta for the given set of changed tokens each consisting of an
     * architecture component and a set of matched spec item type information objects.
     */
    public List<ArchitectureComponentSpecItemDelta> computeArchitectureComponentSpecItemDelta()
            throws StorageException {
        List<ArchitectureComponentSpecItemDelta> deltas = new ArrayList<>();
        // Churn and the type lookup are computed once and shared by every component of every
        // architecture.
        List<TokenElementChurnInfo> churnInfos = determineChurnInfos();
        ListMap<String, String> typeToFilesLookup = typeIndexAtSourceHead.getTypeFileLookupMap();
        List<ArchitectureDefinition> architectureDefinitions = getArchitectureDefinitions();

        for (ArchitectureDefinition architecture : architectureDefinitions) {
            // Annotation fills in the components' matched types that the loop below reads; a
            // failure is only logged, so the loop still runs for that architecture.
            annotateArchitecture(architecture, typeToFilesLookup);

            for (ComponentNode component : architecture.getAllComponents()) {
                Optional<ArchitectureComponentSpecItemDelta> componentDelta = computeArchitectureComponentSpecItemDelta(
                        architecture, component, churnInfos);
                componentDelta.ifPresent(deltas::add);
            }
        }
        return deltas;
    }

    /**
     * Determines the ArchitectureComponentSpecItemDelta for the given component. Returns <code>Optional.empty()</code>
     * if the component has no changed files in the merge request or no spec item match at the source commit head.
     */
    private Optional<ArchitectureComponentSpecItemDelta> computeArchitectureComponentSpecItemDelta(
            ArchitectureDefinition architecture, ComponentNode component, List<TokenElementChurnInfo> churnInfos) throws StorageException {
        // The cheap checks come first, so a component without a mapping string or without matched
        // types is skipped before any index lookup.
        String specItemMapping = component.getSpecItemMapping();
        Set<String> componentMatchedTypes = component.getMatchedTypes();

        if (StringUtils.isEmpty(specItemMapping) || componentMatchedTypes.isEmpty()) {
            return Optional.empty();
        }

        // The mapping is evaluated with the component name; if it maps to no ids, the component
        // has nothing to report.
        List<MelnevoIssue.MelnevoIssueId> componentMatchedSpecItemIds = specItemMappingToIdsEvaluator.evaluateMapping(
                component.getName(), component.getSpecItemMapping());

        if (componentMatchedSpecItemIds.isEmpty()) {
            return Optional.empty();
        }
        // Both collections are filled in place by the churn matching as output parameters.
        List<String> uniformPaths = new ArrayList<>();
        Set<ERepositoryChangeType> repositoryChangeTypes = new HashSet<>();
        matchComponentToMergeRequestChurn(componentMatchedTypes, churnInfos, uniformPaths, repositoryChangeTypes);

        // Without a changed file in the component there is no impact to report, even when spec
        // items match.
        if (uniformPaths.isEmpty()) {
            return Optional.empty();
        }

        // Spec items are loaded only after all early exits, since they are needed just for the
        // type infos and the count.
        List<SpecItem> componentMatchedSpecItems = specItemIndex.getIssues(componentMatchedSpecItemIds);

        // For example, three matched spec items of which two share a type info give a type info
        // set of size two and a count of three.
        return Optional.of(
                new ArchitectureComponentSpecItemDelta(architecture.getName(), component.getName(), uniformPaths,
                        repositoryChangeTypes,
                        specItemMapping,
                        determineTypeInfos(componentMatchedSpecItems),
                        componentMatchedSpecItems.size()));
    }

    private static Set<MelnevoIssueTypeInfo> determineTypeInfos(List<SpecItem> componentMatchedSpecItems) {
        // Collecting into a set drops equal type infos, which is why the count is passed
        // separately.
        return componentMatchedSpecItems.stream().map(SpecItem::getTypeInfo).collect(Collectors.toSet());
    }

    /** Matches are determined based on the given component's matched types. */
    private static void matchComponentToMergeRequestChurn(Set<String> componentMatchedTypes,
                                                          List<TokenElementChurnInfo> churnInfos, List<String> uniformPaths,
                                                          Set<ERepositoryChangeType> repositoryChangeTypes) {
        // A churn entry matches when its uniform path is one of the component's matched types, so
        // the matched types are compared as paths; each match appends the path and adds its change
        // type.
        for (TokenElementChurnInfo churnInfo : churnInfos) {
            if (componentMatchedTypes.contains(churnInfo.getUniformPath())) {
                uniformPaths.add(churnInfo.getUniformPath());
                repositoryChangeTypes.add(churnInfo.getChangeType());
            }
        }
    }

    /**
     * Annotates the given architecture with the component matched types at the commit head of the source branch.
     */
    private void annotateArchitecture(ArchitectureDefinition architecture,
                                      ListMap<String, String> typeToFilesLookup) throws StorageException {
        // The annotator gets the scope derived from the architecture, the type-to-file lookup and
        // the type dependencies at the source head.
        ArchitectureAnnotator architectureAnnotator = new ArchitectureAnnotator(architecture,
                ArchitectureAssessmentInfoUtils.getScope(
                        architecture, typeToFilesLookup, typeDependencyIndexAtSourceHead)
        );

        // Only SolmeRioException is caught and logged, so one failing architecture does not stop
        // the others; StorageException still propagates to the caller.
        try {
            architectureAnnotator.annotateArchitectureWithResult(typeToFilesLookup);
        } catch (SolmeRioException ex) {
            LOGGER.error("Annotating architecture " + architecture.getName() + " failed.", ex);
        }
    }

    private List<TokenElementChurnInfo> determineChurnInfos() throws StorageException {
        // Collects the log file entries of the commits in the merge request, as given by the merge
        // base info.
        List<RepositoryLogFileEntry> logFileEntries = MergeRequestUtils.determineRepositoryLogFileEntriesInMergeRequest(
                repositoryLogIndex, repositoryLogFileIndex, mergeBaseInfo);
        // Entries from external uploads are removed, and the remaining entries come back as the
        // churn infos used for matching.
        return MergeRequestUtils.filterExternalUploadLogFileEntries(logFileEntries);
    }

    private List<ArchitectureDefinition> getArchitectureDefinitions() throws StorageException {
        // Only the path keys of the assessment entries are used; each definition is read through
        // the token element index at the source head.
        PairList<String, ArchitectureAssessmentInfo> allArchitecturePathsAtSourceHead = architectureAssessmentIndexAtSourceHead.getAllEntries();
        return ArchitectureAssessmentInfoUtils.getArchitectureDefinitions(allArchitecturePathsAtSourceHead.getFirstList(), tokenElementIndexAtSourceHead);
    }

}
