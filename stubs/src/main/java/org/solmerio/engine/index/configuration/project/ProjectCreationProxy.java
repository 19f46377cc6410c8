// Stand-in for the host engine's org.solmerio.engine.index.configuration.project.ProjectCreationProxy (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.project;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Collects what the configurations and connectors of a project set up: indexes, triggers, post revision analysis
 * triggers, findings and metric schema and meta index entries. The project creator applies it.
 */
public class ProjectCreationProxy {

	/** The languages configured for the project. */
	private final Set<ELanguage> configuredLanguages;

	/** The configuration before this change, or {@code null} for a new project. */
	private final ProjectConfiguration previousProjectConfiguration;

	/** The triggers before this change, or {@code null} for a new project. */
	private final List<AnalysisTrigger> previousTriggers;

	/** The index classes by store name. */
	private final Map<String, Class<?>> projectIndexes = new LinkedHashMap<>();

	/** The triggers by name. */
	private final Map<String, AnalysisTrigger> triggers = new LinkedHashMap<>();

	/** The triggers run after the analysis of a revision, by analysis state. */
	private final ListMap<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> postRevisionAnalysisTriggers = new ListMap<>();

	/** The findings schema: category, group and finding. */
	private final List<Object[]> findingsSchemaEntries = new ArrayList<>();

	/** The values for the project's meta index. */
	private final List<Serializable> metaIndexEntries = new ArrayList<>();

	/** The strings for the project's meta index. */
	private final Map<String, String> metaIndexStringValues = new LinkedHashMap<>();

	/** The code metric schema. */
	private final MetricSchemaProxy codeMetricSchema = new MetricSchemaProxy();

	/** Creates the proxy. */
	public ProjectCreationProxy(Set<ELanguage> configuredLanguages, ProjectConfiguration previousProjectConfiguration,
			List<AnalysisTrigger> previousTriggers) {
		this.configuredLanguages = configuredLanguages;
		this.previousProjectConfiguration = previousProjectConfiguration;
		this.previousTriggers = previousTriggers;
	}

	/** Creates the project index of the class (on the store named in its annotation). */
	public void createProjectIndex(Class<?> indexClass) {
		projectIndexes.put(SchemaAwareStorageSystem.getIndexName(indexClass), indexClass);
	}

	/** Creates the project index of the class on the store of the name. */
	public void createProjectIndex(Class<?> indexClass, String storeName) {
		projectIndexes.put(storeName, indexClass);
	}

	/** Returns whether the project index of the class was created. */
	public boolean isProjectIndexAlreadyCreated(Class<?> indexClass) {
		return projectIndexes.containsValue(indexClass);
	}

	/** Creates a trigger named after its block; returns the name. */
	public String createTrigger(TriggerBuilder triggerBuilder) {
		return addTrigger(triggerBuilder, triggerBuilder.getSimpleBlockName());
	}

	/** Creates a trigger named after its block and the identifier; returns the name. */
	public String createTrigger(TriggerBuilder triggerBuilder, String identifier) {
		return addTrigger(triggerBuilder, TriggerBuilder.buildTriggerName(identifier, triggerBuilder.getSimpleBlockName()));
	}

	private String addTrigger(TriggerBuilder triggerBuilder, String name) {
		String uniqueName = name;
		for (int i = 2; triggers.containsKey(uniqueName); i++) {
			uniqueName = name + " #" + i;
		}
		triggers.put(uniqueName, triggerBuilder.build(uniqueName));
		return uniqueName;
	}

	/** Returns whether a trigger of the name was created. */
	public boolean isTriggerAlreadyCreated(String name) {
		return triggers.containsKey(name);
	}

	/** Runs the trigger after the analysis of each revision in the state. */
	public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState,
			Class<? extends PostRevisionAnalysisTriggerBase> triggerClass) {
		postRevisionAnalysisTriggers.add(analysisState, triggerClass);
	}

	/** Adds a finding to the findings schema. */
	public void addFindingsSchemaEntry(String categoryName, String groupName, FindingDescriptor finding) {
		findingsSchemaEntries.add(new Object[] { categoryName, groupName, finding });
	}

	/** Returns the findings schema entries: category, group and finding. */
	public List<Object[]> getFindingsSchemaEntries() {
		return Collections.unmodifiableList(findingsSchemaEntries);
	}

	/** Adds a value for the project's meta index. */
	public void addMetaIndexEntry(Serializable entry) {
		metaIndexEntries.add(entry);
	}

	/** Adds a string for the project's meta index. */
	public void addMetaIndexStringValue(String key, String value) {
		metaIndexStringValues.put(key, value);
	}

	/** Returns the code metric schema. */
	public MetricSchemaProxy getCodeMetricSchema() {
		return codeMetricSchema;
	}

	/** Returns the configured languages. */
	public Set<ELanguage> getConfiguredLanguages() {
		return Collections.unmodifiableSet(configuredLanguages);
	}

	/** Returns the configuration before this change, or {@code null}. */
	public ProjectConfiguration getPreviousProjectConfiguration() {
		return previousProjectConfiguration;
	}

	/** Returns the triggers before this change, or {@code null}. */
	public List<AnalysisTrigger> getPreviousTriggers() {
		return previousTriggers;
	}

	/** Returns the index classes by store name. */
	public Map<String, Class<?>> getProjectIndexes() {
		return Collections.unmodifiableMap(projectIndexes);
	}

	/** Returns the triggers. */
	public List<AnalysisTrigger> getTriggers() {
		return new ArrayList<>(triggers.values());
	}

	/** Returns the post revision analysis triggers by analysis state. */
	public ListMap<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> getPostRevisionAnalysisTriggers() {
		return postRevisionAnalysisTriggers;
	}

	/** Returns the values for the project's meta index. */
	public List<Serializable> getMetaIndexEntries() {
		return Collections.unmodifiableList(metaIndexEntries);
	}

	/** Returns the strings for the project's meta index. */
	public Map<String, String> getMetaIndexStringValues() {
		return Collections.unmodifiableMap(metaIndexStringValues);
	}
}
