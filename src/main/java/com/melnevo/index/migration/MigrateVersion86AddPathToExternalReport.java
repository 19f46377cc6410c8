/*
 * Rewrites stored external-analysis import infos so that each report becomes one entry per report
 * content, carrying a report path. migrate passes commit entries through a deserialize-to-string
 * and reserialize step, and leaves keys without the raw-reports marker unchanged. For the
 * remaining keys it decompresses the value and deserializes it through the ClassNameMigrator set
 * up in the constructor. migrateImportInfos then rebuilds the info list and serializes and
 * compresses it again under the same key.
 */
package com.melnevo.index.migration;

import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfo;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoCompilationCommand;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoDependencyInfo;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoFindings;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoIssues;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoMetricSchemaChange;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoMetrics;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoProbeCoverage;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoProcessStepInfo;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoReportMigrated;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoReportUnmigrated;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoTestDetails;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.migration.v86_external_report_import.V86ExternalAnalysisImportInfos;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Optional;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates external reports in the index to include information about the original report path.
 */
public class MigrateVersion86AddPathToExternalReport implements IPointwiseStorageMigrator {

	/**
	 * The same stored class name is registered both as the unmigrated and as the migrated report
	 * type in the constructor.
	 */
	private static final String REPORT_IMPORT_INFO_CLASS = "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport";

	/**
	 * Configured once in the constructor and then used by both deserialize in migrate and
	 * serialize in migrateImportInfos.
	 */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/**
	 * Any key whose first byte is 1 is treated as a commit entry.
	 */
	private static final byte[] COMMIT_KEY_PREFIX = {1};

	public MigrateVersion86AddPathToExternalReport() {
		classNameMigrator.registerUnmigratedClass(REPORT_IMPORT_INFO_CLASS,
				V86ExternalAnalysisImportInfoReportUnmigrated.class);
		classNameMigrator.registerMigratedClass(REPORT_IMPORT_INFO_CLASS,
				V86ExternalAnalysisImportInfoReportMigrated.class);

		// The other import info types, including the container types, are registered as
		// intermediate classes so whole info lists can be read and written again.
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo",
				V86ExternalAnalysisImportInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos",
				V86ExternalAnalysisImportInfos.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoCompilationCommand",
				V86ExternalAnalysisImportInfoCompilationCommand.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoDependencyInfo",
				V86ExternalAnalysisImportInfoDependencyInfo.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings",
				V86ExternalAnalysisImportInfoFindings.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues",
				V86ExternalAnalysisImportInfoIssues.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage",
				V86ExternalAnalysisImportInfoLineCoverage.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics",
				V86ExternalAnalysisImportInfoMetrics.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange",
				V86ExternalAnalysisImportInfoMetricSchemaChange.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage",
				V86ExternalAnalysisImportInfoMultiFileRangeCoverage.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProbeCoverage",
				V86ExternalAnalysisImportInfoProbeCoverage.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo",
				V86ExternalAnalysisImportInfoProcessStepInfo.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestDetails",
				V86ExternalAnalysisImportInfoTestDetails.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution",
				V86ExternalAnalysisImportInfoTestExecution.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V86;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Commit entries are re-serialized from their raw string form
		if (ByteArrayUtils.isPrefix(COMMIT_KEY_PREFIX, key)) {
			// The value is decompressed and read as a string, then serialized with StorageUtils
			// and compressed again; the key stays the same.
			return PairList
					.from(key, LZ4Utils.compress(StorageUtils.serialize(StringUtils.bytesToString(LZ4Utils.decompress(value)))));
		}

		String keyString = StringUtils.bytesToString(key);
		// Keys without this marker are returned unchanged, with their value untouched.
		if (!keyString.contains("##raw-reports-uniform-path##")) {
			return PairList.from(key, value);
		}

		// The value is decompressed first; the cast assumes the deserialized root is an info list
		// and fails with ClassCastException otherwise.
		V86ExternalAnalysisImportInfos infos = (V86ExternalAnalysisImportInfos) classNameMigrator.deserialize(LZ4Utils.decompress(value));
		return migrateImportInfos(key, infos);
	}

	/**
	 * Builds a new list in the original order; report infos are replaced by migrated entries and
	 * all other infos are copied as they are.
	 */
	private PairList<byte[], byte[]> migrateImportInfos(byte[] key, V86ExternalAnalysisImportInfos infos)
			throws StorageException {
		V86ExternalAnalysisImportInfos newInfos = new V86ExternalAnalysisImportInfos();
		Deque<V86ExternalAnalysisImportInfoReportUnmigrated> externalAnalysisImportInfoReports = new LinkedList<>(
				infos.filterByType(V86ExternalAnalysisImportInfoReportUnmigrated.class));

		for (V86ExternalAnalysisImportInfo<?> oldInfo : infos) {
			// The match is by identity against the head of the queue, so each report is popped
			// once when iteration reaches it, in the order filterByType returned the reports.
			if (oldInfo == externalAnalysisImportInfoReports.peekFirst()) {
				V86ExternalAnalysisImportInfoReportUnmigrated report = externalAnalysisImportInfoReports.pop();
				int fileCounter = 1;
				// Each report content becomes its own migrated info with the report's uniform
				// path, prefix and format; a report with no contents adds nothing.
				for (String reportContent : report.getReports()) {
					V86ExternalAnalysisImportInfoReportMigrated newInfo = new V86ExternalAnalysisImportInfoReportMigrated(
							report.getUniformPath(),
							report.getPathPrefix(),
							report.getReportFormat(),
							reportContent
					);
					newInfo.setPartition(oldInfo.getPartition());
					// orElse evaluates its argument every time, so the counter rises for each
					// content. With no stored report path, three contents get
					// "report-in-backup-1", "-2" and "-3". With a stored path, all three get that
					// path.
					newInfo.setReportUniformPath(Optional.ofNullable(oldInfo.getReportUniformPath())
							.orElse("report-in-backup-" + fileCounter++));
					newInfos.addInfo(newInfo);
				}
			} else {
				// Non-report infos keep their identity and position.
				newInfos.addInfo(oldInfo);
			}
		}
		// The rebuilt list replaces the value under the unchanged key, serialized through the same
		// class mapping and compressed again.
		return PairList.from(key, LZ4Utils.compress(classNameMigrator.serialize(newInfos)));
	}
}
