package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

import eu.cqse.check.framework.typetracker.TypedVariable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Keeps track of class, method and variable renamings that
 * {@link AbstractRefactoringDetectorStrategy}s should treat as equivalent when
 * comparing method content.
 */
public class RenameDetector implements Serializable {

	private static final long serialVersionUID = -4620758697396239970L;
	/** Pairs of (old class name, new class name). */
	private final PairList<String, String> classRenames = new PairList<>();
	/**
	 * Pairs of (old method id, new method id); ids are lower-cased for case-insensitive languages.
	 */
	private final PairList<String, String> methodRenames = new PairList<>();
	/**
	 * Rebuilt from the pair lists by computeMaps, so it is null after deserialization or before
	 * the first detectRenames call; the lookup methods then fail.
	 */
	private transient SetMap<String, String> methodRenamesMap;
	private transient SetMap<String, String> classRenamesMap;
	/**
	 * One map per open scope; the top holds every variable pairing visible in the current block,
	 * including those copied from enclosing blocks.
	 */
	private final Stack<Map<TypedVariable, TypedVariable>> variableRenames = new Stack<>();

	/**
	 * Adds the renamings found in the given regions to the ones already collected and rebuilds the
	 * lookup maps. Returns true only if some pair has differing old and new names, so callers can
	 * repeat detection until nothing new appears.
	 */
	public boolean detectRenames(List<MatchRegion> regions) {
		boolean newRenamingsDetected = detectClassRenames(regions);
		// Non-short-circuit or, so method renames are collected even when class renames were
		// already found.
		newRenamingsDetected |= detectMethodRenames(regions);
		computeMaps();
		return newRenamingsDetected;
	}

	/**
	 * Detect class renames based on the classes of the matched methods.
	 */
	private boolean detectClassRenames(List<MatchRegion> regions) {
		boolean newRenamings = false;
		PairList<ClassId, ClassId> classRenamings = getClassRenamingsFromMatchedMethods(regions);

		// add detected class renamings
		for (Pair<ClassId, ClassId> classRenaming : classRenamings) {
			String oldName = classRenaming.getFirst().plainClassName;
			String newName = classRenaming.getSecond().plainClassName;

			// Unchanged names are stored too, so the identity mapping also counts as a valid
			// renaming.
			classRenames.add(oldName, newName);
			newRenamings |= !oldName.equals(newName);
		}

		return newRenamings;
	}

	/**
	 * Identifies likely renamed classes by analyzing the flows of matched
	 * methods between classes: for each old class, the new class that received
	 * the most of its matched methods is identified as likely rename of the
	 * original class.
	 */
	private static PairList<ClassId, ClassId> getClassRenamingsFromMatchedMethods(List<MatchRegion> regions) {
		/*
		 * Maps a class id to a counter map of all other classes the old one was
		 * moved to and the number of times it got moved/renamed
		 */
		Map<ClassId, CounterSet<ClassId>> methodMoveCounter = new HashMap<>();

		for (MatchRegion newRegion : regions) {
			MatchRegion oldRegion = newRegion.getMatch();
			// The match is dereferenced before isMatched is checked, so every region passed in is
			// expected to carry a match.
			if (newRegion.isMatched() && oldRegion.getParentName() != null
					&& newRegion.getParentName() != null) {
				ClassId oldClass = new ClassId(oldRegion);
				ClassId newClass = new ClassId(newRegion);

				// get or create counter for the old class
				CounterSet<ClassId> successorCounter = methodMoveCounter.get(oldClass);
				if (successorCounter == null) {
					successorCounter = new CounterSet<>();
					methodMoveCounter.put(oldClass, successorCounter);
				}

				// count matched method in other class under old class
				successorCounter.inc(newClass);
			}
		}

		/*
		 * Create a pair list of (originClassId successorClass) tuples for the
		 * ones who have the most renamed methods
		 */
		PairList<ClassId, ClassId> renameList = new PairList<>();
		for (Map.Entry<ClassId, CounterSet<ClassId>> matchedMethodsPerClass : methodMoveCounter.entrySet()) {
			// The successor with the highest count wins; a counter always holds at least one entry
			// because it is created only right before its first increment. Ties are resolved by
			// the order CounterSet returns.
			ClassId newClassId = matchedMethodsPerClass.getValue().getKeysByValueDescending().get(0);
			ClassId oldClassId = matchedMethodsPerClass.getKey();
			renameList.add(oldClassId, newClassId);
		}

		return renameList;
	}

	/**
	 * Aggregates the uniform file path and the simple class name.
	 */
	private static class ClassId {
		private String uniformPath;
		private String plainClassName;

		private ClassId(MatchRegion region) {
			uniformPath = region.getUniformPath();
			plainClassName = region.getParentName();

			// Normalizing case here makes, for example, "Foo" and "FOO" in the same file the same
			// key for case-insensitive languages.
			if (!region.getLanguage().isCaseSensitive()) {
				uniformPath = uniformPath.toLowerCase();
				plainClassName = plainClassName.toLowerCase();
			}
		}

		@Override
		public int hashCode() {
			return Objects.hash(uniformPath, plainClassName);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ClassId other = (ClassId) obj;
			return Objects.equals(uniformPath, other.uniformPath)
					&& Objects.equals(plainClassName, other.plainClassName);
		}

	}

	/**
	 * Detect method renames based on method matches.
	 */
	private boolean detectMethodRenames(List<MatchRegion> regions) {
		boolean newRenamings = false;

		for (MatchRegion newRegion : regions) {
			if (!newRegion.isMatched()) {
				continue;
			}

			String oldName = buildMethodId(newRegion.getMatch());
			String newName = buildMethodId(newRegion);
			methodRenames.add(oldName, newName);

			// Every matched region is recorded, even if its name did not change.
			newRenamings |= !oldName.equals(newName);
		}

		return newRenamings;
	}

	/** Generates a method id for the languages case sensitivity */
	private static String buildMethodId(MatchRegion region) {
		String methodId = region.getSimpleName();
		if (!region.getLanguage().isCaseSensitive()) {
			return methodId.toLowerCase();
		}
		return methodId;
	}

	private void computeMaps() {
		classRenamesMap = new SetMap<>();
		for (Pair<String, String> rename : classRenames) {
			classRenamesMap.add(rename.getFirst(), rename.getSecond());
		}

		methodRenamesMap = new SetMap<>();
		for (Pair<String, String> rename : methodRenames) {
			methodRenamesMap.add(rename.getFirst(), rename.getSecond());
		}
	}

	/**
	 * Called by the drivers when starting to detect renames in a method.
	 */
	public void reset() {
		variableRenames.clear();
		// Starts a fresh outermost scope; it must run before enterScope or
		// isValidVariableRenaming, which peek at the stack.
		variableRenames.push(new HashMap<>());
	}

	/**
	 * Called by the drivers when the block in a method/inner block are
	 * entered/exited. Handles the scope of renamed variables.
	 */
	public void enterScope() {
		// The copy lets inner blocks see outer pairings while pairings made inside are dropped
		// again on exitScope.
		Map<TypedVariable, TypedVariable> item = new HashMap<>(variableRenames.peek());
		variableRenames.push(item);
	}

	/**
	 * Called by the drivers when the block in a method/inner block are
	 * entered/exited. Handles the scope of renamed variables.
	 */
	public void exitScope() {
		variableRenames.pop();
	}

	/**
	 * Returns true, if the given two variables are either already a match or
	 * not yet matched. In the latter case, the given variables form a new match
	 * from then on.
	 * 
	 * @param oldVariable
	 *            Variable from original method.
	 * @param newVariable
	 *            Variable from changed method.
	 * @return True if the variable names were not matched before or were
	 *         matched to each other
	 */
	public boolean isValidVariableRenaming(TypedVariable oldVariable, TypedVariable newVariable) {
		// Variables are compared by identity, so the same logical variable must be passed as the
		// same instance to stay consistent.
		if (variableRenames.peek().containsKey(oldVariable)) {
			return variableRenames.peek().get(oldVariable) == newVariable;
		}

		// The first pairing for an old variable fixes its rename in the current scope; later
		// different partners are rejected.
		variableRenames.peek().put(oldVariable, newVariable);
		return true;
	}

	public boolean existsMethodRenamingRuleFor(String oldMethodName) {
		return methodRenamesMap.containsCollection(oldMethodName);
	}

	public boolean isValidMethodRenaming(String oldMethodName, String newMethodName) {
		return methodRenamesMap.contains(oldMethodName, newMethodName);
	}

	public boolean existsClassRenamingRuleFor(String oldClassName) {
		return classRenamesMap.containsCollection(oldClassName);
	}

	public boolean isValidClassRenaming(String oldClassName, String newClassName) {
		return classRenamesMap.contains(oldClassName, newClassName);
	}

}
