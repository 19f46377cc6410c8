// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.TestCoverageUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ILineAdjuster;

/** Utility methods for line coverage. */
public class TestCoverageUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the coverage moved with the line adjuster (lines it drops lose their coverage). The description tells
	 * what is adjusted, for the log.
	 */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverage, ILineAdjuster adjuster,
			String description) {
		LineCoverageInfo adjusted = new LineCoverageInfo(coverage.getTimestamp(), coverage.isMethodAccurate());
		int droppedLines = 0;
		for (int line : coverage.getAllCoverableLines()) {
			int newLine = adjuster.adjustLine(line);
			if (newLine == -1) {
				droppedLines++;
			} else {
				adjusted.addLineCoverage(newLine, coverage.getLineCoverage(line));
			}
		}
		if (droppedLines > 0) {
			LOGGER.debug(description + ": dropped coverage of " + droppedLines + " lines");
		}
		return adjusted;
	}

	/**
	 * Extends the coverage of a statement's first line to all its lines (reports give coverage for the line a
	 * statement starts in). Statements are the entities without children.
	 */
	public static void adjustCoverageToStatements(LineCoverageInfo coverage, List<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			if (!entity.getChildren().isEmpty()) {
				adjustCoverageToStatements(coverage, entity.getChildren());
				continue;
			}
			ELineCoverage startCoverage = coverage.getLineCoverage(entity.getStartLine());
			if (startCoverage != null) {
				coverage.addRangeCoverage(entity.getStartLine(), entity.getEndLine(), startCoverage);
			}
		}
	}
}
