// Stand-in for the host engine's org.solmerio.engine.index.resource.ReportContentIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Base of the indexes that keep uploaded external analysis reports (their content and format) by uniform path. */
public abstract class ReportContentIndexBase extends SerializationBasedValueIndexBase<ReportContentIndexBase.ReportContent> {

	/** Creates the index on the given store. */
	protected ReportContentIndexBase(IStore store) {
		super(store);
	}

	/** Returns the reports stored under the paths ({@code null} where a path has none). */
	public List<ReportContent> getReportContents(List<String> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}

	/**
	 * An uploaded report: its content and format, the connector it was uploaded for ({@code null} if none) and its
	 * partition ({@code null} if none).
	 */
	public record ReportContent(String content, EReportFormat format, @Nullable String connectorId,
			@Nullable String partition) implements Serializable {

		/** Returns the partition, or the default if the report has none. */
		public String getPartitionOrElse(String defaultPartition) {
			if (partition == null) {
				return defaultPartition;
			}
			return partition;
		}
	}
}
