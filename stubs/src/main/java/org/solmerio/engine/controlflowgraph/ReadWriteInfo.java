// Stand-in for the host engine's org.solmerio.engine.controlflowgraph.ReadWriteInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.controlflowgraph;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The variables a statement reads and writes. */
public class ReadWriteInfo {

	/** The writes, in the order of the statement. */
	private final List<VariableWrite> writes;

	/** The variables read. */
	private final Set<String> reads;

	/** The variables dereferenced (members or elements accessed through them). */
	private final Set<String> dereferences;

	/** Constructor. */
	public ReadWriteInfo(List<VariableWrite> writes, Set<String> reads, Set<String> dereferences) {
		this.writes = Collections.unmodifiableList(writes);
		this.reads = Collections.unmodifiableSet(reads);
		this.dereferences = Collections.unmodifiableSet(dereferences);
	}

	/** Returns all writes: assignments and declarations. */
	public List<VariableWrite> getAllWrites() {
		return writes;
	}

	/** Returns the writes that assign a value. */
	public List<VariableWrite> getAssignments() {
		return writes.stream().filter(write -> !write.getValueTokens().isEmpty()).collect(Collectors.toList());
	}

	/** Returns the variables read. */
	public Set<String> getReads() {
		return reads;
	}

	/** Returns the variables dereferenced. */
	public Set<String> getDereferences() {
		return dereferences;
	}
}
