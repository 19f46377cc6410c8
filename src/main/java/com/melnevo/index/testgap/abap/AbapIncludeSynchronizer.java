package com.melnevo.index.testgap.abap;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Keeps the {@link AbapIncludeIndex} in step with the ABAP content: for each added or changed ABAP file, the
 * {@code INCLUDE} statements are resolved to the files of the included programs (by object name), deleted files lose
 * their include relations.
 */
public class AbapIncludeSynchronizer extends AnalysisStepBase {

	/**
	 * An {@code INCLUDE name.} statement at the start of a line (optionally with {@code IF FOUND}); {@code INCLUDE
	 * TYPE} and {@code INCLUDE STRUCTURE} in type definitions are not program includes.
	 */
	private static final Pattern INCLUDE_PATTERN = Pattern.compile(
			"^\\s*INCLUDE\\s+(?!TYPE\\b|STRUCTURE\\b)([\\w/]+)(?:\\s+IF\\s+FOUND)?\\s*\\.",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	/** The include relations. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private AbapIncludeIndex includeIndex;

	/** The content of the project. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The delta of the content. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@Override
	public void execute() throws StorageException {
		// Deleted files are handled before the early return below, so a delta with only deletions
		// still clears their relations. Deleted files of other languages are ignored.
		for (String deletedPath : contentDelta.getDeletedKeysAsStrings()) {
			if (isAbapFile(deletedPath)) {
				includeIndex.removeIncludes(deletedPath);
			}
		}

		List<String> changedAbapFiles = contentDelta.getAddedOrChangedKeysAsStrings();
		// Non-ABAP files are dropped here, so changedAbapFiles and the values read below refer to
		// the same ABAP-only list.
		changedAbapFiles.removeIf(path -> !isAbapFile(path));
		if (changedAbapFiles.isEmpty()) {
			return;
		}

		// This is built from all ABAP files, not only the changed ones, since a changed file may
		// include any file of the project. Two files with the same object name in different
		// folders collide, and the one listed last by getAllKeys wins.
		Map<String, String> pathByObjectName = getAbapFilesByObjectName();
		// Values come back in key order, so elements.get(i) belongs to changedAbapFiles.get(i). A
		// file without a value is skipped, and its stored includes are left untouched.
		List<TokenElementInfo> elements = contentIndex.getValues(changedAbapFiles);
		for (int i = 0; i < changedAbapFiles.size(); i++) {
			TokenElementInfo element = elements.get(i);
			if (element == null) {
				continue;
			}
			Set<String> includes = new HashSet<>();
			Matcher matcher = INCLUDE_PATTERN.matcher(element.getText());
			while (matcher.find()) {
				// Upper-cased to match getObjectName, since the pattern matches
				// case-insensitively. Names with no matching project file are left out, and so is
				// a file that includes itself.
				String includedPath = pathByObjectName.get(matcher.group(1).toUpperCase());
				if (includedPath != null && !includedPath.equals(changedAbapFiles.get(i))) {
					includes.add(includedPath);
				}
			}
			// Stored even when the set is empty.
			includeIndex.storeIncludes(changedAbapFiles.get(i), includes);
		}
	}

	/** Returns the ABAP files of the project by their object name. */
	private Map<String, String> getAbapFilesByObjectName() throws StorageException {
		Map<String, String> pathByObjectName = new HashMap<>();
		for (String path : contentIndex.getAllKeys()) {
			if (isAbapFile(path)) {
				pathByObjectName.put(getObjectName(path), path);
			}
		}
		return pathByObjectName;
	}

	/** Returns whether the path is that of an ABAP file. */
	private static boolean isAbapFile(String uniformPath) {
		return ELanguage.fromPath(uniformPath) == ELanguage.ABAP;
	}

	/** Returns the ABAP object name of the file: its name without extension, in upper case. */
	static String getObjectName(String uniformPath) {
		// For src/zprog.abap this gives ZPROG. A path without a slash is used whole. A name whose
		// only dot is its first character keeps the dot, so .abap gives .ABAP.
		String name = uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return name.toUpperCase();
	}
}
