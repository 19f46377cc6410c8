/*
 * Runs the file-system example project, writes an assessment metric for one file at its head
 * commit, and checks a metric notification rule against that value. The schema declares the one
 * column that the directory entry's value array fills. The SMTP host is stored as a server option
 * before the notification context is built from a job at the same head commit.
 */
package com.melnevo.index.notifications.metrics;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.index.IndexServerStart;
import com.melnevo.index.notifications.NotificationContext;

import java.io.File;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Checks an assessment metric of the file-system example project against a rule's thresholds. */
class MetricNotificationRuleTest {

	/** With thresholds "yellow, red" of "0.2, 0.5", a red share of 0.3 breaks neither threshold. */
	@Test
	void readsYellowThresholdFirst() throws Exception {
		// The project is run before anything is written, so a head commit exists for the metric to
		// be written at.
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/example.tsanalysisprofile"));
		start.load(new File("examples/file-system.tsproject"));
		start.runProjects();
		PublicProjectId publicId = new PublicProjectId("file-system-example");
		// The public id from the project file resolves to the internal id that the storage system
		// and the job use.
		InternalProjectId projectId = start.getIndexLayer().openProjectIndex().resolveProject(publicId).getInternalId();
		SchemaAwareStorageSystem storageSystem = start.getIndexLayer().openRawProjectStorageSystem(projectId);
		CommitDescriptor head = start.getStepRunner().getHeadCommit(projectId);
		// One column, "Clones", of assessment values with no aggregation, so the directory entry
		// below holds its value in the single slot of its array.
		MetricDirectorySchema schema = new MetricDirectorySchema();
		schema.addEntry(new MetricDirectorySchemaEntry("Clones", "", MetricDirectorySchemaEntry.EAggregation.NONE,
				EMetricValueType.ASSESSMENT, Set.of()));
		// The schema is written without a branch, while the metric value below is written at the
		// head commit's branch and timestamp.
		storageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema", HistoryAccessOption.readHeadUnbranched())
				.setSchema(schema);
		// Worked number: 3 red and 7 green give a red share of 3 / 10 = 0.3, which lies between
		// the thresholds 0.2 and 0.5.
		Assessment assessment = new Assessment();
		assessment.add(ETrafficLightColor.RED, 3);
		assessment.add(ETrafficLightColor.GREEN, 7);
		String path = "src/com/example/Greeter.java";
		// The value is written at the head commit, which is the same commit the context's job
		// names, so the rule reads this value.
		storageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				HistoryAccessOption.readHeadWriteTimestamp(head.getBranchName(), head.getTimestamp()))
				.setValue(path, new MetricDirectoryEntry(path, new Object[] { assessment }));
		SmtpServerOptions mail = new SmtpServerOptions();
		mail.host = "localhost";
		ServerOptionRegistry.getInstance().putOption("server", SmtpServerOptions.OPTION_NAME, null, mail,
				start.getIndexLayer().openGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class));
		// The job carries no trigger class, only the project, its public id and the head commit.
		NotificationContext context = NotificationContext.createNotificationContext(
				new JobDescriptor(projectId, publicId, null, head, "test"), start.getIndexLayer());

		// The thresholds are passed as one comma-separated string; the rule is tied to the one
		// file path that holds the metric.
		assertFalse(new MetricNotificationRule("rule", "file-system-example", "Clones", "0.2, 0.5", path, null)
				.matches(context).isViolated());
	}
}
