package com.melnevo.index.testgap.plsql;

import com.google.common.io.Files;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/** Syncronizes the PlSql Method Index with the HProfMethodMappingIndex. */
public class HProfMethodMappingSynchronizer extends AnalysisStepBase {

	/** The delimiter for procedures / functions inside packages. */
	private static final char SUFFIX_SEPARATOR = '-';

	/** The suffix for the package name. */
	private static final String API_SUFFIX = "_API";

	/** Reading methods from the index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/** Used delta with all changed files. */
	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	/** The given index that stores all resources. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex content;

	/** Index that contains the associated method names and their used api methods. (inverse part) */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private HProfMethodMappingIndex mappingIndex;

	@Override
	public void execute() throws StorageException {
		List<String> addedOrChangedPlSqlFiles = onlyPlSqlPaths(
				MethodInfoIndex.getUniformPathsFromDelta(methodInfoDelta.getAddedOrChangedKeysAsStrings()));
		List<String> deletedPlSqlFiles = onlyPlSqlPaths(
				MethodInfoIndex.getUniformPathsFromDelta(methodInfoDelta.getDeletedKeysAsStrings()));

		// Changed files are treated as deleted first so their old entries are dropped before fresh
		// ones are written; otherwise renamed or removed methods would leave stale keys.
		deletedPlSqlFiles.addAll(addedOrChangedPlSqlFiles);

		// Removal is by package prefix and procedure suffix, for example "ORDER_PROCEDURE_API/" keys
		// ending in ".SERVICE", so every method key derived from a touched file is removed, while the
		// keys of other files mapping to the same package stay.
		List<String> keysToRemove = new ArrayList<>();
		for (String uniformPath : deletedPlSqlFiles) {
			String procedureSuffix = ("." + extractSuffix(uniformPath)).toUpperCase();
			keysToRemove.addAll(CollectionUtils.filter(mappingIndex.getKeysStartingWith(extractPackageName(uniformPath)),
					key -> key.endsWith(procedureSuffix)));
		}
		mappingIndex.removeValues(keysToRemove);

		PairList<String, SourceLocation> values = new PairList<>();
		for (AssociatedMethodInfo methodInfo : methodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(addedOrChangedPlSqlFiles)) {
			values.add(createMethodKey(methodInfo), getSourceLocation(methodInfo));
		}

		// Written only after the removal above, so new entries for changed files are not deleted
		// again.
		mappingIndex.setValues(values);
	}

	/** Returns the source location of the given method info. */
	private SourceLocation getSourceLocation(AssociatedMethodInfo methodInfo) throws StorageException {
		String uniformPath = methodInfo.getUniformPath();
		// Needed to turn the character offsets of the method region into line numbers for the
		// stored location.
		LineOffsetConverter converter = new LineOffsetConverter(
				content.getValue(uniformPath).getText());
		OffsetBasedRegion offsetBasedRegion = methodInfo.getAssociatedRegion();
		int startLine = converter.getLine(offsetBasedRegion.getStart());
		int endLine = converter.getLine(offsetBasedRegion.getEnd());
		return new SourceLocation(new LineBasedRegion(startLine, endLine), uniformPath);
	}

	/** Takes the suffix after the last "-" of the file name. e.g. order-procedure_service-function yields function */
	private static String extractSuffix(String uniformPath) {
		return StringUtils.getLastPart(getNameWithoutExtension(uniformPath), SUFFIX_SEPARATOR);
	}

	/** Returns the file name without path and extension. */
	private static String getNameWithoutExtension(String uniformPath) {
		return StringUtils.removeLastPart(StringUtils.getLastPart(uniformPath, "/"), '.');
	}

	/**
	 * Takes the file name prefix before the last "-", converts it from camel case to the underscored form and appends
	 * _API/ at the end.
	 */
	private static String extractPackageName(String uniformPath) {
		// For "a/orderProcedure-service.pls" the name is "orderProcedure-service"; stripping
		// "-service" and converting camel case gives the package part before "_API/". A name
		// without "-" keeps no prefix after stripping, since the whole name counts as the suffix.
		String packageName = com.google.common.io.Files.getNameWithoutExtension(uniformPath);
		String suffix = StringUtils.getLastPart(packageName, SUFFIX_SEPARATOR);
		packageName = StringUtils.stripSuffix(packageName, SUFFIX_SEPARATOR + suffix);
		packageName = StringUtils.camelCaseToUnderscored(packageName);
		return packageName + API_SUFFIX + "/";
	}

	/** Creates the fully qualified method name. */
	private static String createMethodKey(AssociatedMethodInfo methodInfo) {
		String uniformPath = methodInfo.getUniformPath();
		// Upper-cased so keys match the PACKAGE_API/PROCEDURE.FUNCTION form regardless of source
		// case; the package part is not upper-cased here.
		String procedureName = (methodInfo.getMethodName() + "." + extractSuffix(uniformPath)).toUpperCase();
		return extractPackageName(uniformPath) + procedureName;
	}

	/** Filters the paths by only allowing PL File extensions. */
	private static List<String> onlyPlSqlPaths(List<String> uniformPaths) {
		// Only PL/SQL files are mapped; other languages in the delta are ignored entirely.
		return CollectionUtils.filter(uniformPaths, path -> ELanguage.fromPath(path) == ELanguage.PLSQL);
	}
}
