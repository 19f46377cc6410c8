package com.melnevo.index.dataflow.taintpropagation;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A barrier after the method taint graphs of a commit: {@link MethodTaintGraphGenerationAnalysisRunner} modifies it
 * once all graphs of the commit are written, so that steps on the global taint flows, which take their delta from
 * this index, start only then. It holds the last commit whose graphs are complete.
 */
@Index(name = MethodTaintGraphBarrierIndex.INDEX_NAME)
public class MethodTaintGraphBarrierIndex extends SerializationBasedValueIndexBase<String> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-taint-graph-barrier";

	/** The key of the last complete commit. */
	private static final String LAST_COMMIT_KEY = "last-commit";

	/** Creates the index on the given store. */
	public MethodTaintGraphBarrierIndex(IStore store) {
		super(store);
	}

	/** Marks the graphs of the commit as complete (which changes the index). */
	public void modifyIndex(CommitDescriptor commit) throws StorageException {
		// All commits share one fixed key, so each call overwrites the previous commit. Writing
		// the value is what changes the index, and that change is what releases the later global
		// steps.
		setValue(LAST_COMMIT_KEY, commit.toString());
	}
}
