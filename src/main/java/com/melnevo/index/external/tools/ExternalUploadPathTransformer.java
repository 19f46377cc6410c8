package com.melnevo.index.external.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Transforms the paths of external upload results using input regexes and output formats.
 */
public class ExternalUploadPathTransformer extends StoreModifierBase {

	/** Patterns for paths to process. */
	private final List<Pattern> inputPatterns = new ArrayList<>();

	/** Contains the group names as found in the regex. */
	private final List<List<String>> groupNames = new ArrayList<>();

	/** Format for output paths. */
	private final List<String> outputFormats = new ArrayList<>();

	/** Mapping used to replace placeholders in the output path format. */
	private final Map<String, String> replacements = new HashMap<>();

	/**
	 * The input pattern. This is a regular expression. Named groups are supported. The named groups can be used to
	 * replace matching parts in the output format.
	 */
	@Option(shortName = 'i', longName = "inputPatterns", description = "Input regex which must be matched. "
			+ "Named groups replace the placeholders <matcher-group-name> in the output path.")
	public void setInputRegex(String inputRegex) {
		// Each call appends one pattern; its index pairs it with the output format from the
		// setOutputFormat call in the same position, so the order of the options matters.
		inputPatterns.add(Pattern.compile(inputRegex));
		// Group names are stored at the same index as the pattern, so transformPath can look them
		// up by the position of the regex that matched.
		groupNames.add(getNamedGroupCandidates(inputRegex));
	}

	/**
	 * Sets the output format. Use placeholders <matcher-group-name> to match named groups from the regex and insert
	 * them into the output format.
	 */
	@Option(shortName = 'o', longName = "outputFormat", description = "The output format. "
			+ "Use place holders <matcher-group-name> to replace the matches from the regex in the format.")
	public void setOutputFormat(String outputFormat) {
		// The format at position i belongs to the input regex at position i; checkPreconditions
		// rejects lists of unequal length.
		outputFormats.add(outputFormat);
	}

	/**
	 * Checks that there is the same number of input and output patterns.
	 */
	@Override
	protected File checkPreconditions() {
		// The lists are matched by index, so a differing count would leave a regex without a
		// format or a format that is never used.
		exitIfFalse(inputPatterns.size() == outputFormats.size(),
				"Number of input regexes and output formats must match.");
		exitIfTrue(inputPatterns.isEmpty(), "Must supply at least one input regex.");
		return super.checkPreconditions();
	}

	@Override
	protected String getChangedStoreName() {
		return "external-analysis-results";
	}

	@Override
	protected void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		// Commits from all branches are merged into one list and copied oldest first, ordered by
		// timestamp alone.
		List<ParentedCommitDescriptor> commits = commitsByBranch.values().stream()
				.flatMap(Collection::stream)
				.sorted(Comparator.comparing(CommitDescriptor::getTimestamp))
				.collect(Collectors.toList());
		int count = 0;
		for (ParentedCommitDescriptor commitDescriptor : commits) {
			count++;
			// The carriage return rewrites the same console line, so progress shows as a single
			// updating counter such as "Commit 3/10".
			printInfo("\rCommit " + count + "/" + commits.size());
			// Passes an include/exclude support with no patterns and an empty set, so every path
			// is handed to transformPath.
			ExternalAnalysisResultIndexUtils.copyCommit(commitDescriptor, inputStore, outputStore,
					new IncludeExcludeAntPatternSupport(), new HashSet<>(), this::transformPath);
		}
	}

	/** Called from the command line. */
	public static void main(String[] args) {
		LoggingUtils.initLogger();

		execute(ExternalUploadPathTransformer::new, args);
	}

	/**
	 * Takes the incoming path and applies the first regex that matches. Then, converts the corresponding output format
	 * by replacing the placeholders with the corresponding matches from the regex.
	 */
	private String transformPath(String path) {
		// Patterns are tried in the order they were given and the first one that matches wins;
		// later patterns are never consulted for that path.
		for (int i = 0; i < inputPatterns.size(); i++) {
			Matcher matcher = inputPatterns.get(i).matcher(path);
			// find() accepts a match anywhere in the path, so a regex that must cover the whole
			// path needs its own anchors.
			if (!matcher.find()) {
				continue;
			}

			// The replacement map is a field shared across calls, so it must be cleared so that
			// groups from an earlier path do not leak into this result.
			replacements.clear();
			for (String groupName : groupNames.get(i)) {
				String groupValue = matcher.group(groupName);
				// A named group that took no part in the match yields null; its placeholder is
				// then left in the output untouched.
				if (groupValue == null) {
					continue;
				}
				replacements.put("<" + groupName + ">", groupValue);
			}
			return StringUtils.replaceFromMap(outputFormats.get(i), replacements);
		}
		// A path that no regex matches stops the whole copy, so the patterns must cover every
		// stored path.
		throw new AssertionError("No input regex matches for path: " + path);
	}

	/** Extracts strings that might be named groups from the given regex. */
	private static List<String> getNamedGroupCandidates(String regex) {
		// A sorted set drops a name that appears twice in the regex and gives a stable order.
		Set<String> namedGroups = new TreeSet<>();

		// Only names that start with a letter and continue with letters or digits are found.
		// Lookbehinds such as "(?<=" or "(?<!" do not match, because they start with '=' or '!'.
		Matcher m = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>").matcher(regex);
		while (m.find()) {
			namedGroups.add(m.group(1));
		}

		return new ArrayList<>(namedGroups);
	}

}
