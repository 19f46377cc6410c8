package com.melnevo.index.report.parser;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.index.shared.element_details.PrependDirectivesDetail;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoCompilationCommand;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses compile databases in the Clang JSON Compilation Database format.
 */
public class CompilationDatabaseReportParser extends ReportParserBase {

	private ExternalAnalysisImportInfos result;

	@Override
	protected void resetState() {
		result = null;
	}

	@Override
	protected void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			// deserializeFromJsonWithNullCheck is used so a null top-level array fails instead of
			// giving no compile commands.
			CompileCommandJson[] compileCommands =
					JsonUtils.deserializeFromJsonWithNullCheck(report, CompileCommandJson[].class);
			result = new ExternalAnalysisImportInfos();
			for (CompileCommandJson compileCommand : compileCommands) {
				parseCommand(compileCommand)
						.ifPresent(result::addInfo);
			}
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	private Optional<ExternalAnalysisImportInfoCompilationCommand> parseCommand(CompileCommandJson compileCommand)
			throws ReportParserException, StorageException {
		// At least one of arguments and command must be given. arguments takes priority, and
		// command is only split when arguments is absent.
		if (compileCommand.command == null && compileCommand.arguments == null) {
			throw new ReportParserException(
					"Both command and arguments are null for entry for file " + compileCommand.file + ", which is not " +
							"allowed!");
		}
		Optional<String> lookedUpPath = matchingPathsLookup.lookupBestPath(compileCommand.file);
		// Entries for files not in the index are logged and dropped rather than failing the whole
		// report.
		if (lookedUpPath.isEmpty()) {
			LOGGER.warn("Obtained external results for a file that is not in the index: " + compileCommand.file);
			return Optional.empty();
		}

		if (compileCommand.arguments == null) {
			compileCommand.arguments = splitCommand(compileCommand.command);
		}

		// build the replacement patterns
		String pathPrefix = UniformPathUtils.normalizeAllSeparators(compileCommand.file);
		String pathReplacement = lookedUpPath.get();
		// Strips path segments that match from the end of both paths, leaving just the prefix that
		// differs. For example, /home/build/src/a.c against proj/src/a.c gives the prefix
		// /home/build and the replacement proj. Include paths under /home/build are then mapped
		// into the project. Stripping stops while either path has one segment left, as that one names a folder
		// (or the file) that the other path still needs.
		while (pathPrefix.indexOf('/') >= 0 && pathReplacement.indexOf('/') >= 0 &&
				StringUtils.getLastPart(pathPrefix, '/').equals(StringUtils.getLastPart(pathReplacement, '/'))) {
			pathPrefix = StringUtils.removeLastPart(pathPrefix, '/');
			pathReplacement = StringUtils.removeLastPart(pathReplacement, '/');
		}

		IncludePathDetail includePath = new IncludePathDetail();
		PrependDirectivesDetail localsAndPreprocessorSymbols = new PrependDirectivesDetail();

		for (int i = 0; i < compileCommand.arguments.length; i++) {
			String argument = compileCommand.arguments[i];
			// We assume include paths are only specified as -I ..., /I ..., -I... or /I... and not in the cl.exe syntax
			// of /Ipath:../path2:../path3:.
			if (argument.startsWith("-I") || argument.startsWith("/I")) {
				// substring(2) gives only attached values such as -Iinclude. A separate "-I"
				// argument takes its path from the next argument.
				String path = argument.substring(2);
				if (path.isEmpty() && i + 1 < compileCommand.arguments.length) {
					path = compileCommand.arguments[++i];
				}
				includePath.addToPath(resolveIncludePath(path, compileCommand.directory, pathPrefix, pathReplacement));
			} else if (argument.startsWith("-D") || argument.startsWith("/D")) {
				String value = argument.substring(2);
				if (value.isEmpty() && i + 1 < compileCommand.arguments.length) {
					value = compileCommand.arguments[++i];
				}

				// Only the first "=" becomes a space, so -DA=B=C gives "#define A B=C". A bare -DA
				// gives "#define A".
				if (value.contains("=")) {
					localsAndPreprocessorSymbols.appendTokensToPrependDirectives(ScannerUtils.getTokens(
							"#define " + value.replaceFirst("=", " ") + "\n", ELanguage.CPP,
							"##compilation database compile command argument##"));
				} else {
					localsAndPreprocessorSymbols.appendTokensToPrependDirectives(ScannerUtils.getTokens(
							"#define " + value + "\n", ELanguage.CPP,
							"##compilation database compile command argument##"));
				}
			}
		}

		return Optional.of(new ExternalAnalysisImportInfoCompilationCommand(lookedUpPath.get(), new CompilationCommand(
				includePath, localsAndPreprocessorSymbols)));
	}

	/**
	 * Applies the replacement pattern on the include path and converts it to a proper uniform path.
	 * 
	 * @param includePath
	 *            the include path defined in the compilation database
	 * @param absoluteBasePath
	 *            the base path of the compilation database
	 * @param pathPrefix
	 *            the prefix of paths to be replaced
	 * @param pathReplacement
	 *            the replacement for the {@code pathPrefix}
	 */
	private static String resolveIncludePath(String includePath, String absoluteBasePath, String pathPrefix,
			String pathReplacement) {
		String result;
		// Drive-letter paths are treated as absolute, just like paths starting with "/".
		if (includePath.startsWith("/") || UniformPathUtils.DRIVE_LETTER_PATTERN.matcher(includePath).matches()) {
			// Already absolute! Just replace
			result = UniformPathUtils.cleanPath(
					UniformPathUtils.createSystemIndependentPath(applyReplacement(includePath, pathPrefix,
									pathReplacement)));
		} else {
			result = UniformPathUtils.cleanPath(UniformPathUtils
					.createSystemIndependentPath(applyReplacement(absoluteBasePath + "/" + includePath, pathPrefix,
							pathReplacement)));
		}
		return result;
	}

	private static String applyReplacement(String includePath, String pathPrefix, String pathReplacement) {
		includePath = UniformPathUtils.cleanPath(UniformPathUtils.normalizeAllSeparators(includePath));
		// The match is a plain string prefix test, so a prefix /a also matches /ab.
		if (!includePath.startsWith(pathPrefix)) {
			return includePath;
		}

		return pathReplacement + StringUtils.stripPrefix(includePath, pathPrefix);
	}

	/**
	 * Raw classes used by Jackson to extract the command objects from JSON.
	 */
	private static class CompileCommandJson {

		/** Optional name of the output created by this command. */
		@JsonProperty("output")
		@Nullable
		private String output;

		/**
		 * Command line arguments that compose this command, argv-style. Preferred over the command-field
		 */
		@JsonProperty("arguments")
		@Nullable
		private String[] arguments;

		/**
		 * If {@link #arguments} is not present, this contains the command line arguments composing this command as
		 * string.
		 */
		@JsonProperty("command")
		@Nullable
		private String command;

		/** The path to the file compiled by this command. */
		@JsonProperty("file")
		private String file;

		/**
		 * The working directory when the compiler was invoked to compile {@link #file this command's file}.
		 */
		@JsonProperty("directory")
		private String directory;
	}

	/**
	 * Splits the command string into arguments the same way as a command shell would: by whitespace unless inside
	 * quotes or escaped using a backslash. Accepts both single and double quotes.
	 */
	@VisibleForTesting
	static String[] splitCommand(String command) {
		List<String> result = new ArrayList<>();
		StringBuilder currentPart = new StringBuilder();

		boolean inQuote = false;
		// The value only matters once inQuote is set, and it is always assigned at that point.
		char quoteClosingCharacter = '.'; // irrelevant at the start.

		// Assumes the command string is a valid command and is well formed, i.e. all quotes closed and not dangling
		// backslashes.
		for (int i = 0; i < command.length(); i++) {
			char currentChar = command.charAt(i);

			// A backslash escapes only space, quotes and backslash. Before any other character it
			// is kept as an ordinary character.
			if (currentChar == '\\' && i + 1 < command.length() && isEscapable(command.charAt(i + 1))) {
				// escaped, so add next character regardless of what it is and skip it.
				currentPart.append(command.charAt(i + 1));
				i++;
			} else if (inQuote && currentChar == quoteClosingCharacter) {
				// end of quote
				inQuote = false;
			} else if (inQuote) {
				// inside quote
				currentPart.append(currentChar);
			} else if (currentChar == '"' || currentChar == '\'') {
				// beginning of quote
				inQuote = true;
				quoteClosingCharacter = currentChar;
			} else if (Character.isWhitespace(currentChar)) {
				// Runs of whitespace add no empty arguments. A quoted empty string like "" gives
				// no argument either.
				if (currentPart.length() > 0) {
					result.add(currentPart.toString());
				}
				// part finished
				currentPart.setLength(0);
			} else {
				currentPart.append(currentChar);
			}
		}
		if (currentPart.length() > 0) {
			result.add(currentPart.toString());
		}

		return result.toArray(new String[result.size()]);
	}

	private static boolean isEscapable(char character) {
		switch (character) {
		case ' ':
		case '"':
		case '\'':
		case '\\':
			return true;
		}
		return false;
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		// This is null if parseReport was not called or failed after a reset.
		return result;
	}
}
