// Stand-in for the host engine's org.solmerio.engine.index.resource.ReportContentIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The uploaded external analysis reports (content and format) by uniform path. */
@Index(name = "report-content", options = EStorageOption.BRANCHED)
public class ReportContentIndex extends SerializationBasedValueIndexBase<ReportContentIndex.ReportContent>
		implements IProjectIndex {

	/** Creates the index on the given store. */
	public ReportContentIndex(IStore store) {
		super(store);
	}

	/** An uploaded report: its content, format, connector and partition. */
	public static class ReportContent implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String content;
		private final EReportFormat format;
		private final String connectorId;
		private final String partition;

		/** Creates the report, uploaded by the connector into the partition (both may be {@code null}). */
		public ReportContent(String content, EReportFormat format, String connectorId, String partition) {
			this.content = content;
			this.format = format;
			this.connectorId = connectorId;
			this.partition = partition;
		}

		/** Returns the content. */
		public String getContent() {
			return content;
		}

		/** Returns the format. */
		public EReportFormat getFormat() {
			return format;
		}

		/** Returns the id of the connector that uploaded the report, or {@code null}. */
		public String getConnectorId() {
			return connectorId;
		}

		/** Returns the partition the report was uploaded into, if given. */
		public Optional<String> getPartition() {
			return Optional.ofNullable(partition);
		}
	}
}
