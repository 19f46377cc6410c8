package com.melnevo.index.report.coverage;

/**
 * Parses line coverage of IEC 61131-3 (PLC) code. Such coverage is uploaded in the simple text format of
 * {@link SimpleCoverageReportParser} (a file path followed by its covered lines and line ranges).
 */
public class IecCoverageReportParser extends SimpleCoverageReportParser {
	// the simple format covers IEC 61131-3 files as well
}
