// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.LineCoverageInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.IntStream;

/**
 * The line coverage of one file: for each coverable line (1-based) whether it is fully, partially or not covered.
 * Where coverage of a line is added twice, the better coverage wins.
 */
public class LineCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The coverage by line. */
	@JsonProperty("lineCoverage")
	private final TreeMap<Integer, ELineCoverage> coverageByLine = new TreeMap<>();

	/** The time the coverage was recorded. */
	@JsonProperty("timestamp")
	private long timestamp;

	/** Whether the coverage only tells which methods ran (not which lines). */
	@JsonProperty("methodAccurate")
	private boolean methodAccurate;

	/** For deserialization. */
	@SuppressWarnings("unused")
	private LineCoverageInfo() {
		this(false);
	}

	/** Creates empty coverage without a recorded time (-1: the time of the commit it is stored at). */
	public LineCoverageInfo(boolean methodAccurate) {
		this(-1, methodAccurate);
	}

	/** Creates empty coverage recorded at the timestamp. */
	public LineCoverageInfo(long timestamp, boolean methodAccurate) {
		this.timestamp = timestamp;
		this.methodAccurate = methodAccurate;
	}

	/** Adds the coverage of a line. */
	public void addLineCoverage(int line, ELineCoverage coverage) {
		coverageByLine.merge(line, coverage, LineCoverageInfo::better);
	}

	/** Adds the same coverage for all the lines. */
	public void addLineCoverage(Collection<Integer> lines, ELineCoverage coverage) {
		lines.forEach(line -> addLineCoverage(line, coverage));
	}

	/** Adds the same coverage for all the lines. */
	public void addLineCoverage(IntStream lines, ELineCoverage coverage) {
		lines.forEach(line -> addLineCoverage(line, coverage));
	}

	/** Adds the same coverage for the lines from start to end (both inclusive). */
	public void addRangeCoverage(int startLine, int endLine, ELineCoverage coverage) {
		addLineCoverage(IntStream.rangeClosed(startLine, endLine), coverage);
	}

	/** Adds all the coverage of the other info to this one. */
	public void addAll(LineCoverageInfo other) {
		other.coverageByLine.forEach(this::addLineCoverage);
		timestamp = Math.max(timestamp, other.timestamp);
	}

	/**
	 * Extends the coverage to whole statements: the first line of a statement spanning several lines gets the best
	 * coverage of any of its lines (coverage tools often report a later line of it).
	 */
	public void extendCoverageToStatements(Collection<ShallowEntity> statements) {
		for (ShallowEntity statement : statements) {
			ELineCoverage best = null;
			for (int line = statement.getStartLine(); line <= statement.getEndLine(); line++) {
				ELineCoverage coverage = coverageByLine.get(line);
				if (coverage != null) {
					best = best == null ? coverage : better(best, coverage);
				}
			}
			if (best != null) {
				addLineCoverage(statement.getStartLine(), best);
			}
		}
	}

	/** Returns the coverage of the line, {@code null} if the line is not coverable. */
	public ELineCoverage getLineCoverage(int line) {
		return coverageByLine.get(line);
	}

	/** Returns the fully covered lines. */
	public Set<Integer> getFullyCoveredLines() {
		return getLines(ELineCoverage.FULLY_COVERED);
	}

	/** Returns the partially covered lines. */
	public Set<Integer> getPartiallyCoveredLines() {
		return getLines(ELineCoverage.PARTIALLY_COVERED);
	}

	/** Returns the coverable lines that are not covered. */
	public Set<Integer> getUncoveredLines() {
		return getLines(ELineCoverage.NOT_COVERED);
	}

	/** Returns the fully or partially covered lines, sorted. */
	public List<Integer> getCoveredLines() {
		List<Integer> lines = new ArrayList<>(getFullyCoveredLines());
		lines.addAll(getPartiallyCoveredLines());
		lines.sort(null);
		return lines;
	}

	/** Returns the number of fully or partially covered lines. */
	public double getCoveredLineCount() {
		return coverageByLine.size() - getUncoveredLines().size();
	}

	/** Returns the number of coverable lines. */
	public int getCoverableLines() {
		return coverageByLine.size();
	}

	/** Returns the coverable lines (a new set). */
	public Set<Integer> getAllCoverableLines() {
		return new TreeSet<>(coverageByLine.keySet());
	}

	/**
	 * Sets the coverable lines: coverage of other lines is dropped, coverable lines without coverage are not
	 * covered.
	 */
	public void setCoverableLines(Set<Integer> coverableLines) {
		coverageByLine.keySet().retainAll(coverableLines);
		coverableLines.forEach(line -> coverageByLine.putIfAbsent(line, ELineCoverage.NOT_COVERED));
	}

	/** Returns the time the coverage was recorded. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the time the coverage was recorded. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns whether the coverage only tells which methods ran. */
	public boolean isMethodAccurate() {
		return methodAccurate;
	}

	/** Sets whether the coverage only tells which methods ran. */
	public void setMethodAccurate(boolean methodAccurate) {
		this.methodAccurate = methodAccurate;
	}

	private Set<Integer> getLines(ELineCoverage coverage) {
		Set<Integer> lines = new TreeSet<>();
		for (Map.Entry<Integer, ELineCoverage> entry : coverageByLine.entrySet()) {
			if (entry.getValue() == coverage) {
				lines.add(entry.getKey());
			}
		}
		return lines;
	}

	private static ELineCoverage better(ELineCoverage first, ELineCoverage second) {
		if (first == ELineCoverage.FULLY_COVERED || second == ELineCoverage.FULLY_COVERED) {
			return ELineCoverage.FULLY_COVERED;
		}
		if (first == ELineCoverage.PARTIALLY_COVERED || second == ELineCoverage.PARTIALLY_COVERED) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		return ELineCoverage.NOT_COVERED;
	}
}
