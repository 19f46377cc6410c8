package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Records which versions of methods were executed (by tests) in a project, with the timestamp of the latest commit in
 * which coverage of them was seen. A method version is identified by {@link #makeMethodEntryKey(String, MethodInfo)}
 * (path, name and content hash), which does not depend on the project, so other projects analyzing the same code can
 * cross-annotate their methods with the executions recorded here.
 */
@Index(name = ExecutedMethodIndex.INDEX_NAME)
public class ExecutedMethodIndex extends LongIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "executed-methods";

	/** Separator of the parts of a key. */
	private static final String SEPARATOR = "#!#";

	/** Constructor. */
	public ExecutedMethodIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the version of the method in the file. */
	public static String makeMethodEntryKey(String uniformPath, MethodInfo methodInfo) {
		// Example: path "a/B.java", method "foo" and hash "h1" give "a/B.java#!#foo#!#h1". A
		// different hash gives a different key, so each method version is recorded on its own.
		return uniformPath + SEPARATOR + methodInfo.getMethodName() + SEPARATOR + methodInfo.getHash();
	}

	/** Records that the methods were executed in the commit. */
	public void addExecutedMethods(CommitDescriptor commit, List<AssociatedMethodInfo> methods)
			throws StorageException {
		PairList<String, Long> values = new PairList<>();
		for (AssociatedMethodInfo method : methods) {
			values.add(makeMethodEntryKey(method.getUniformPath(), method), commit.getTimestamp());
		}
		// When a key already has a timestamp, the larger one is kept, so recording an older commit
		// never moves the value back.
		setOrMergeValues(values, Math::max);
	}

	/**
	 * Returns whether the method, or one of the method versions it carries as cross-annotation keys (its semantically
	 * equivalent predecessors), was executed.
	 */
	public boolean isMethodExecuted(AssociatedMethodInfo method) throws StorageException {
		List<String> keys = new ArrayList<>();
		keys.add(makeMethodEntryKey(method.getUniformPath(), method));
		// Without cross annotation keys, only the method's own key is looked up.
		if (method.getCrossAnnotationKeys() != null) {
			keys.addAll(method.getCrossAnnotationKeys());
		}
		// At least one key with a stored value is enough; the timestamp itself is not checked.
		return !getValuesByKeys(keys).isEmpty();
	}
}
