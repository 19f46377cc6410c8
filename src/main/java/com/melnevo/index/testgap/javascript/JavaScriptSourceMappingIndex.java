package com.melnevo.index.testgap.javascript;

import eu.cqse.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that contains the unmarshaled JavaScript source maps. All source maps for a specific application version have
 * the key <applicationVersion>#!#<generatedFileName>
 */
@Index(name = JavaScriptSourceMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class JavaScriptSourceMappingIndex extends SerializationBasedValueIndex<JavaScriptSourceMap>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "javascript-source-mappings";

	/** CreationAccess. */
	public JavaScriptSourceMappingIndex(IStore store) {
		super(store);
	}

	/** Retrieves the source map for the given application version and generated file name. */
	public JavaScriptSourceMap getSourceMap(String appVersion, String generatedFileName) throws StorageException {
		return getValue(createKey(appVersion, generatedFileName));
	}

	/** Retrieves the source maps for the given application version and generated file names. */
	public List<JavaScriptSourceMap> getSourceMaps(String appVersion, List<String> generatedFileNames)
			throws StorageException {
		// Keys are built in the order of generatedFileNames, so the returned list lines up with
		// the given file names.
		return getValues(CollectionUtils.map(generatedFileNames,
				generatedFileName -> createKey(appVersion, generatedFileName)));
	}

	/** Creates a key for appVersion + generatedFileName */
	private static String createKey(String appVersion, String generatedFileName) {
		// Every key of one application version shares the prefix appVersion + "#!#", which lets
		// clearApplicationVersionSourceMaps drop them all at once. A version string containing
		// "#!#" would make prefixes of different versions overlap.
		return appVersion + "#!#" + generatedFileName;
	}

	/** Puts a mapping from one generated JavaScript file to a source map. */
	public void putMapping(String appVersion, String generatedFileName, JavaScriptSourceMap sourceMap)
			throws StorageException {
		setValue(createKey(appVersion, generatedFileName), sourceMap);
	}

	/** Removes all source maps for the given application version */
	public void clearApplicationVersionSourceMaps(String appVersion) throws StorageException {
		// The prefix must match createKey exactly, including the separator; without "#!#" version
		// "1.2" would also remove maps stored under "1.20".
		store.removeByPrefix(StringUtils.stringToBytes(appVersion + "#!#"));
	}
}
