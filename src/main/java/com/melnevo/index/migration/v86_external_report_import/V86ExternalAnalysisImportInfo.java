package com.melnevo.index.migration.v86_external_report_import;

import com.google.common.base.Preconditions;
import com.melnevo.commons.utils.StringPool;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Abstract class for all import info related to non-native Melnevo report
 * imports. For most imports there are specific classes providing import
 * functionality.
 */
public abstract class V86ExternalAnalysisImportInfo<ImportType> implements Serializable {

	/**
	 * Subclasses are stored in serialized form, so their field layout and serialVersionUID must
	 * stay as they are for stored data to load.
	 */
	private static final long serialVersionUID = 1L;

	/** Path at which this import resides. */
	private final String uniformPath;

	/** Partition in which the import should be processed. */
	@Nullable
	private String partition = null;

	/**
	 * The uniform path of the report object to which this import's results
	 * relate. May be {@code null} in case the import is not related to any
	 * report object.
	 */
	@Nullable
	private String reportUniformPath = null;

	/** Constructor. */
	protected V86ExternalAnalysisImportInfo(String uniformPath) {
		// A missing uniform path fails at once when the object is built, not later when the path
		// is read.
		Preconditions.checkNotNull(uniformPath);

		// The path is interned through StringPool, so equal paths in many infos can share one
		// String instance.
		this.uniformPath = StringPool.intern(uniformPath);
	}

	/** Returns the uniform path of this external analysis. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns the partition for which this import deposits content. Returns
	 * {@code null} if data is not partition-based.
	 */
	@Nullable
	public String getPartition() {
		return partition;
	}

	/**
	 * Returns the uniform path of the report object to which this import's
	 * results relate. May be {@code null} in case the import is not related to
	 * any report object.
	 */
	@Nullable
	public String getReportUniformPath() {
		return reportUniformPath;
	}

	/**
	 * Sets the uniform path of the report object to which this import's results
	 * relate. May be {@code null} in case the import is not related to any
	 * report object.
	 */
	public void setReportUniformPath(@Nullable String reportUniformPath) {
		this.reportUniformPath = reportUniformPath;
	}

	/**
	 * Sets the partition for which this import deposits content.
	 */
	public void setPartition(@Nullable String partition) {
		this.partition = partition;
	}

}
