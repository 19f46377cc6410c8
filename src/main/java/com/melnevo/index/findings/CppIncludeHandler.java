package com.melnevo.index.findings;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.index.parse_log.EParseLogOrigin;
import com.melnevo.index.parse_log.ParseLogEntry;

import eu.cqse.check.framework.preprocessor.c.MacroDefinition;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.configuration.CppSystemIncludeDirectories;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.utils.CppIncludeTokenScanner;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.index.shared.element_details.InitialMacroDefinitionsDetail;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Handles the inclusion of uniform files in a generated cpp compilation unit. */
public class CppIncludeHandler {

	private final TokenElementIndex tokenElementIndex;

	private final BasicTokenElementIndex basicTokenElementIndex;

	/** Cache for token lists from {@link BasicTokenElementInfo} objects. */
	private final Map<String, List<IToken>> cachedIncludeTokens = new HashMap<>();

	/** Used to resolve include strings to uniform paths. */
	private final FileIncludeLookup includeLookup;

	/** Cache for already loaded elements. Used to avoid loading elements multiple times. */
	private final Map<String, BasicTokenElementInfo> cachedIncludeContent = new HashMap<>();

	public CppIncludeHandler(TokenElementIndex tokenElementIndex, BasicTokenElementIndex basicTokenElementIndex,
			FileIncludeLookup includeLookup) {
		this.tokenElementIndex = tokenElementIndex;
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.includeLookup = includeLookup;
	}

	/**
	 * Writes the elements included by the includes of the given element to the directory and returns the paths of
	 * all files that were required to create the compilation unit. Recursively writes all includes of included
	 * elements.
	 *
	 * @param addedUniformPaths contains all already added elements, prevents loops
	 */
	public Set<IncludeFile> writeIncludeFiles(BasicTokenElementInfo element, File codeDirectory,
			Set<String> addedUniformPaths, Set<String> seenIncludes, List<String> compilationUnitIncludePath)
			throws StorageException, IOException {
		Set<IncludeFile> relevantFiles = new HashSet<>();

		for (String includedName : CppIncludeTokenScanner.extractIncludeNamesFromTokens(getTokens(element))) {
			// We use seenIncludes to avoid a complex include resolution for the same name multiple times.
			if (!seenIncludes.add(includedName)) {
				continue;
			}
			includedName = FileSystemUtils.normalizeSeparatorsPlatformIndependently(includedName);
			Optional<IncludeFile> includeFile = resolveIncludeFile(includedName, element.getUniformPath(),
					compilationUnitIncludePath);
			if (includeFile.isPresent()) {
				String includeUniformPath = includeFile.get().uniformPath;
				BasicTokenElementInfo includeElement = loadIncludeElement(includeUniformPath);
				// Loading happens before this check so that the recursion below still scans
				// includes of files written earlier; only the disk write is deduplicated.
				if (!addedUniformPaths.contains(includeUniformPath)) {
					CppFileUtils.saveFile(includeElement, codeDirectory);
					addedUniformPaths.add(includeUniformPath);
				}

				relevantFiles.add(includeFile.get());
				// Recursion ends because every include name passes the seenIncludes guard once, so
				// cyclic includes stop after their first visit.
				relevantFiles.addAll(writeIncludeFiles(includeElement, codeDirectory, addedUniformPaths,
						seenIncludes, compilationUnitIncludePath));
			}
		}
		return relevantFiles;
	}

	/**
	 * Resolves the uniform path for an {@code includedName} in a given file. If the include is only resolved
	 * heuristically, stores the required include path in the resulting include file record. Returns empty if there
	 * is no match.
	 */
	private Optional<IncludeFile> resolveIncludeFile(String includedName, String includingUniformPath,
			List<String> includeSearchPaths) {
		// Standard lookup goes first; only when it fails does the heuristic run, and only
		// heuristic matches carry an extra include path.
		Optional<String> includeUniformPath = includeLookup.resolveIncludeToUniformPathWithCStandardLookup(includedName,
				includingUniformPath, includeSearchPaths, false);
		if (includeUniformPath.isPresent()) {
			return Optional.of(IncludeFile.createMatchingIncludeFile(includeUniformPath.get()));
		}
		includeUniformPath = includeLookup.resolveIncludeToUniformPathWithHeuristic(includedName, includingUniformPath,
				false);
		if (includeUniformPath.isPresent()) {
			return Optional
					.of(IncludeFile.createHeuristicIncludeFile(includeUniformPath.get(),
							determineNecessaryIncludePath(includedName, includeUniformPath.get())));
		}
		return Optional.empty();
	}

	/**
	 * Determines the path that has to be added to -I<path> so that the included uniform path of an existing file can
	 * be accessed by it. We check if the included file path ends with the cleaned name of the include. If it does,
	 * we remove the same suffix from the included file path in order to obtain the path we have to return. If it
	 * does not end like this, we simply return the parent path of the included file, as this is the most likely
	 * required path.
	 * <p>
	 * Note that this relies on the same heuristic as
	 * {@link FileIncludeLookup#resolveIncludeToUniformPathWithHeuristic}.
	 */
	private static String determineNecessaryIncludePath(String includedName, String actualIncludedFilePath) {
		// Example: name "../inc/a.h" cleaned to "inc/a.h" and file "lib/inc/a.h" give "lib/"; a
		// file "lib/x/a.h" that does not end with it gives its parent path.
		String cleanIncludedName = UniformPathUtils.cleanPath(includedName);

		if (actualIncludedFilePath.endsWith(cleanIncludedName)) {
			return StringUtils.stripSuffix(actualIncludedFilePath, cleanIncludedName);
		}

		return UniformPathUtils.getParentPath(actualIncludedFilePath);
	}

	/**
	 * Returns the tokens of the given element. Because {@link BasicTokenElementInfo} does not save the tokens,
	 * we create and save them here.
	 */
	private List<IToken> getTokens(BasicTokenElementInfo element) {
		if (element instanceof TokenElementInfo) {
			return ((TokenElementInfo) element).getTokens();
		}
		// Tokens are cached by uniform path, so a header scanned once is not scanned again for
		// later includes in this handler's lifetime.
		return cachedIncludeTokens.computeIfAbsent(element.getUniformPath(),
				x -> ScannerUtils.getTokens(element.getText(), element.getLanguage(), element.getUniformPath()));
	}

	/**
	 * Loads the actual file of the include. Because the include could be a header, we load elements as
	 * {@link BasicTokenElementInfo}.
	 */
	private BasicTokenElementInfo loadIncludeElement(String includeUniformPath) throws StorageException {
		BasicTokenElementInfo includeElement = cachedIncludeContent.get(includeUniformPath);
		if (includeElement == null) {
			// The cpp handler downsamples .cpp files to token elements
			includeElement = tokenElementIndex.getValue(includeUniformPath);
			if (includeElement == null) {
				// All headers and elements that would be skipped by the cpp handler are read as basic token elements
				includeElement = basicTokenElementIndex.getValue(includeUniformPath);
			}
			cachedIncludeContent.put(includeUniformPath, includeElement);
		}
		return includeElement;
	}

	/**
	 * Returns the list of arguments for the compiler. This includes the include dir arguments as well as all known
	 * global and changed local macro definitions. Adds the include paths needed for heuristic include resolution.
	 */
	public static List<String> determineLocalCompilerArguments(List<String> globalCompilerArguments,
			TokenElementInfo element, List<ParseLogEntry> parseLogEntries, CommitDescriptor commit,
			Set<IncludeFile> relevantIncludeFiles, EParseLogOrigin origin) {
		// A copy is made so that the caller's global arguments stay untouched.
		List<String> localCompilerArguments = new ArrayList<>(globalCompilerArguments);

		localCompilerArguments.addAll(getArgumentsFromCompilationDatabase(element));
		localCompilerArguments.addAll(getArgumentsFromMacroDefinitions(element, parseLogEntries, commit, origin));
		// A set collapses duplicate required paths coming from several heuristically resolved
		// files.
		Set<String> heuristicResolutionIncludePaths = new HashSet<>();
		for (IncludeFile includeFile : relevantIncludeFiles) {
			if (includeFile.requiredIncludePathForHeuristicInclude != null) {
				heuristicResolutionIncludePaths.add(includeFile.requiredIncludePathForHeuristicInclude);
			}
		}
		for (String heuristicResolutionIncludePath : heuristicResolutionIncludePaths) {
			// Example: required path "lib/" becomes "-I./lib/", relative to the directory the
			// files are written to.
			String additionalIncludePath = "-I." + UniformPathUtils.SEPARATOR + heuristicResolutionIncludePath;
			// Skips an argument already present from the global or database arguments, so no -I
			// flag appears twice.
			if (!localCompilerArguments.contains(additionalIncludePath)) {
				localCompilerArguments.add(additionalIncludePath);
			}
		}

		return localCompilerArguments;
	}

	/** Returns the list of arguments from the compilation database. */
	private static List<String> getArgumentsFromCompilationDatabase(TokenElementInfo element) {
		List<String> includePaths = getIncludePaths(element);
		return CollectionUtils.map(includePaths, path -> "-I" + path);
	}

	/**
	 * Returns the includepaths (from parsing the compilation database) contained in the given element if it contains
	 * an {@link IncludePathDetail}.
	 */
	public static List<String> getIncludePaths(TokenElementInfo element) {
		IncludePathDetail includePathDetail = element.getFirstDetailOfType(IncludePathDetail.class).orElse(null);
		if (includePathDetail == null) {
			return Collections.emptyList();
		}
		return includePathDetail.getIncludePath();
	}

	/**
	 * Returns the list of arguments from the macro definitions. Only object macros that are defined using a single
	 * token are handled. All other macros are reported in the parse-log.
	 */
	private static List<String> getArgumentsFromMacroDefinitions(TokenElementInfo element,
			List<ParseLogEntry> parseLogEntries, CommitDescriptor commit, EParseLogOrigin origin) {
		Optional<InitialMacroDefinitionsDetail> globalMacroDefinitions = element
				.getFirstDetailOfType(InitialMacroDefinitionsDetail.class);

		if (globalMacroDefinitions.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		List<String> arguments = new ArrayList<>();
		List<MacroDefinition> objectMacroDefinitions = globalMacroDefinitions.get().getObjectMacroDefinitions();

		for (MacroDefinition definition : objectMacroDefinitions) {
			// The loop relies on definition order: every definition from __cplusplus onward is
			// dropped, not only that one.
			if ("__cplusplus".equals(definition.macroName)) {
				// Definitions from __cplusplus on are not passed to the compiler
				break;
			}
			List<IToken> replacementList = definition.replacementList;
			// An empty replacement becomes "-DNAME"; a single token becomes "-DNAME=token", e.g.
			// "-DMAX=10".
			if (replacementList.isEmpty()) {
				arguments.add("-D" + definition.macroName);
			} else if (replacementList.size() == 1) {
				arguments.add("-D" + definition.macroName + "=" + definition.replacementList.get(0).getText());
			} else {
				// Multi-token bodies cannot be written as a single -D value, so they are logged
				// instead of passed.
				parseLogEntries.add(new ParseLogEntry(origin,
						"Could not pass the definition of object macro " + definition.macroName + " to "
								+ origin.name() + " via -D.. since it contains multiple tokens",
						element.getUniformPath(), commit, 0));
			}
		}

		// Function macros are never passed; one entry is logged for all of them together.
		if (!globalMacroDefinitions.get().getFunctionMacroDefinitions().isEmpty()) {
			parseLogEntries.add(new ParseLogEntry(origin,
					"Could not pass the definition of function macros to " + origin.name() + " via -D..",
					element.getUniformPath(), commit, 0));
		}

		return arguments;
	}

	/**
	 * Writes a compilation database at the given location.
	 */
	public static void writeCompilationDb(File directory, File compilationDatabase,
			List<String> localCompilerArguments, String mainFile) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ArrayNode jsonRoot = factory.arrayNode();
		ObjectNode fileNode = factory.objectNode();
		jsonRoot.add(fileNode);
		fileNode.set("directory", factory.textNode(directory.getAbsolutePath()));
		// The command joins the arguments with single spaces and puts the main file last, as one
		// entry in a one-element JSON array.
		String command = "/usr/bin/clang++ "
				+ StringUtils.concat(localCompilerArguments, " ") + " " + mainFile;
		fileNode.set("command", factory.textNode(command));
		fileNode.set("file", factory.textNode(mainFile));
		FileSystemUtils.writeFile(compilationDatabase, jsonRoot.toPrettyString());
	}

	/**
	 * Determines the compiler include dir arguments, contains system include dirs and include dir ./.
	 */
	public static List<String> determineGlobalCompilerIncludeDirArguments(MetaIndex metaIndex)
			throws StorageException {
		List<String> compilerArguments = new ArrayList<>();
		// "-I." is always first so that files written into the working directory are found before
		// system directories.
		compilerArguments.add("-I.");

		CppSystemIncludeDirectories systemIncludeDirectories = metaIndex.getValue(CppSystemIncludeDirectories.class);
		if (systemIncludeDirectories != null) {
			for (String directory : systemIncludeDirectories.getDirectories()) {
				compilerArguments.add("-I" + directory);
			}
		}
		return compilerArguments;
	}

	/**
	 * An included file. Heuristically included files require an additional include path to include them.
	 */
	public record IncludeFile(String uniformPath, String requiredIncludePathForHeuristicInclude) {
		/**
		 * A non-null required path marks a heuristic match; matching includes carry null.
		 */
		private static IncludeFile createHeuristicIncludeFile(String uniformPath, String requiredIncludePath) {
			return new IncludeFile(uniformPath, requiredIncludePath);
		}

		private static IncludeFile createMatchingIncludeFile(String uniformPath) {
			return new IncludeFile(uniformPath, null);
		}
	}

}
