package com.melnevo.index.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.text.identifier.EStopWords;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Updates the {@link CodeSearchIndex} from configured indexes. */
public class CodeSearchSynchronizer extends AnalysisStepBase {

	/**
	 * Maximum token size. Longer tokens are truncated. Applies to all token types (i.e. issues, paths, etc).
	 */
	private static final int MAX_TOKEN_SIZE = 10000;

	/** Tokenization pattern. */
	public static final Pattern TOKENIZATION_PATTERN = Pattern.compile("[a-zA-Z_][-_a-zA-Z0-9]+");

	/** Parameter that causes the indexing of all tokens within all files. */
	public static final String INDEX_ALL_TOKENS_PARAMETER = "index-all-tokens";

	/** Pattern to extract the macro name from preprocessor directives. */
	private static final Pattern PREPROCESSOR_MACRO_NAME_PATTERN = Pattern.compile("^\\s*#\\s*define\\s+([a-zA-Z0-9_]+)",
			Pattern.CASE_INSENSITIVE);

	/** Code delta. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** Code index. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** Commit descriptor index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	/** Output. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeSearchIndex codeSearchIndex;

	/**
	 * If true, all tokens from all files are indexed. Otherwise, only the following things are indexed:
	 * <ul>
	 * <li>String literals and comments
	 * <li>Type names and method (prefixes), except for the qualifier
	 * <li>Preprocessor macro names in C/C++ files
	 * <li>Everything in the uniform path.
	 * </ul>
	 */
	@StepParameter(INDEX_ALL_TOKENS_PARAMETER)
	private boolean indexAllTokens;

	/** Commit activity log. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	/** Repository log delta. */
	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta logDelta;

	/** List of search tokens, to be indexed in the code search. */
	private final List<SearchToken> tokens = new ArrayList<>();

	/** Issue delta. */
	@DeltaSource(IssueIndex.class)
	private KeyDelta issueDelta;

	/** Issue index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private IssueIndex issueIndex;

	@Override
	public void execute() throws StorageException {
		// Pre-commit branches contribute nothing to the search index, not even commit messages or
		// issues.
		if (PreCommitUtils.isPrecommitBranch(getSchedulingCommit().getBranchName())) {
			return;
		}
		processLogDelta();
		// Code and path tokens are only indexed for the default branch; commit messages and issues
		// are indexed for every non-pre-commit branch.
		if (isDefaultBranch(getSchedulingCommit())) {
			processContentDelta();
		}
		processIssueDelta();
		// All three delta passes append to the shared tokens list, which is then written in a
		// single call.
		if (!tokens.isEmpty()) {
			codeSearchIndex.storeTokens(tokens);
		}
	}

	/** Returns whether the given commit is on the default branch. */
	private boolean isDefaultBranch(CommitDescriptor pCommit) throws StorageException {
		return pCommit.getBranchName().equals(commitDescriptorIndex.getDefaultBranchName());
	}

	/** Processes the repository log delta. */
	private void processLogDelta() throws StorageException {
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(logDelta);
		if (commits.isEmpty()) {
			return;
		}

		// Only log entries from code repositories are tokenized; entries from other repository
		// kinds are dropped before the message is checked.
		List<RepositoryLogEntry> entries = CollectionUtils.filter(repositoryLogIndex.getEntries(commits),
				log -> ExternalUploadUtils.isCodeRepository(log.getRepositoryIdentifier()));
		if (entries.isEmpty()) {
			return;
		}

		for (RepositoryLogEntry logEntry : entries) {
			CommitDescriptor commit = logEntry.getCommit();

			if (StringUtils.isEmpty(logEntry.getMessage())) {
				continue;
			}

			// The commit's JSON form serves as the source id. Offsets count from the start of the
			// message.
			tokenize(ESearchTokenSourceType.COMMIT, commit.toJson(), (byte) 5, logEntry.getMessage(), 0);
		}
	}

	/** Processes the issue delta. */
	private void processIssueDelta() throws StorageException {
		// remove hidden issues from delta
		List<String> changedKeys = issueIndex.removeHidden(issueDelta.getAddedOrChangedKeysAsStrings());
		if (changedKeys.isEmpty()) {
			return;
		}

		List<MelnevoIssue> changedIssues = issueIndex.getIssuesForInternalIds(changedKeys);
		for (MelnevoIssue issue : changedIssues) {
			// The external issue id is stored whole with the highest significance, 10, so it does
			// not pass through the tokenization pattern or the stop-word filter. Subject tokens
			// get 5 and description tokens get 1.
			tokens.add(new SearchToken(issue.getId().getExternalId(), ESearchTokenSourceType.ISSUE,
					issue.getIdAsString(), 0, (byte) 10));
			tokenize(ESearchTokenSourceType.ISSUE, issue.getIdAsString(), (byte) 5, issue.getSubject(), 0);
			tokenize(ESearchTokenSourceType.ISSUE, issue.getIdAsString(), (byte) 1, issue.getDescription(), 0);
		}
	}

	/** Processes the content delta. */
	private void processContentDelta() throws StorageException {
		// Deleted files lose both their CODE and PATH tokens, matching the two source types that
		// are added for them below.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			codeSearchIndex.removeSources(ESearchTokenSourceType.CODE, contentDelta.getDeletedKeysAsStrings());
			codeSearchIndex.removeSources(ESearchTokenSourceType.PATH, contentDelta.getDeletedKeysAsStrings());
		}

		if (contentDelta.getAddedOrChangedKeys().isEmpty()) {
			return;
		}

		for (TokenElementInfo elementInfo : contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			String uniformPath = elementInfo.getUniformPath();
			// Only the element name of the path is tokenized, with significance 10. For
			// "src/foo/MyClass.java" that is "MyClass" and "java".
			tokenize(ESearchTokenSourceType.PATH, uniformPath, (byte) 10,
					UniformPathUtils.getElementName(uniformPath), 0);
			if (indexAllTokens) {
				extractSearchTokensFromAllCode(elementInfo);
			} else {
				// Macro names are only extracted for CPP when indexAllTokens is off; when it is
				// on, every token already covers them.
				if (elementInfo.getLanguage() == ELanguage.CPP) {
					extractSearchTokensFromPreprocessorMacros(elementInfo);
				}
				extractSearchTokensFromCommentsAndLiterals(elementInfo);
				// Files without shallow entities still get comment, literal and macro tokens.
				if (elementInfo.getShallowEntitiesWithoutPreprocessorTokens() != null) {
					extractSearchTokensFromTypeAndMethodNames(elementInfo);
				}
			}
		}
	}

	/** Extracts search tokens from all tokens. */
	private void extractSearchTokensFromAllCode(TokenElementInfo elementInfo) {
		for (IToken token : elementInfo.getTokens()) {
			tokenize(ESearchTokenSourceType.CODE, elementInfo.getUniformPath(), (byte) 5, token.getText(),
					token.getOffset());
		}
	}

	/** Extracts search tokens from macro names in C/C++ files. */
	private void extractSearchTokensFromPreprocessorMacros(TokenElementInfo elementInfo) {
		for (IToken token : elementInfo.getTokens()) {
			if (token.getType() != ETokenType.PREPROCESSOR_DIRECTIVE) {
				continue;
			}
			Matcher matcher = PREPROCESSOR_MACRO_NAME_PATTERN.matcher(token.getText());
			// group(1) is the name after "#define". Its offset is the directive's offset plus the
			// match position, so "#define FOO 1" at offset 100 gives 108.
			if (matcher.find() && !isFilteredText(matcher.group(1))) {
				tokens.add(new SearchToken(limitTokenLength(matcher.group(1)), ESearchTokenSourceType.CODE,
						elementInfo.getUniformPath(), token.getOffset() + matcher.start(1), (byte) 10));
			}
		}
	}

	/** Extracts search tokens from comments and literals. */
	private void extractSearchTokensFromCommentsAndLiterals(TokenElementInfo elementInfo) {
		for (IToken token : elementInfo.getTokens()) {
			boolean isStringLiteral = token.getType() == ETokenType.STRING_LITERAL;
			if (!isStringLiteral && token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			tokenize(ESearchTokenSourceType.CODE, elementInfo.getUniformPath(), (byte) 5, token.getText(),
					token.getOffset());
		}
	}

	/**
	 * Extracts search tokens from type and method names.
	 */
	private void extractSearchTokensFromTypeAndMethodNames(TokenElementInfo elementInfo) {
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(
				elementInfo.getShallowEntitiesWithoutPreprocessorTokens(),
				EnumSet.of(EShallowEntityType.TYPE, EShallowEntityType.METHOD))) {
			// Keeps only the last pattern match of the name, so for "a.b.MyType" the qualifier is
			// dropped and "MyType" is indexed.
			String entityName = extractLastToken(entity.getName());
			if (entityName == null || entity.isEmpty() || !entity.hasValidStartToken()) {
				continue;
			}

			int offset = entity.getStartOffset();
			// The first own start token that prefixes the name gives the offset. If none matches,
			// the entity's start offset is kept.
			for (IToken token : entity.ownStartTokens()) {
				if (entityName.startsWith(token.getText())) {
					offset = token.getOffset();
					break;
				}
			}

			// Unlike tokenize, entity names skip the stop-word filter and the length limit.
			tokens.add(new SearchToken(entityName, ESearchTokenSourceType.CODE, elementInfo.getUniformPath(), offset,
					(byte) 10));
		}
	}

	/** Extracts last token from the given name. */
	private static String extractLastToken(String name) {
		if (name == null) {
			return null;
		}

		String match = null;
		Matcher matcher = TOKENIZATION_PATTERN.matcher(name);
		while (matcher.find()) {
			match = matcher.group();
		}
		return match;
	}

	/** Tokenizes the given text starting from base offset. */
	private void tokenize(ESearchTokenSourceType source, String sourceId, byte significance, String text,
			int baseOffset) {
		// A null text is not handled here and would throw.
		if (text.isEmpty()) {
			return;
		}

		// Tokens need at least two characters and must start with a letter or underscore, so pure
		// numbers never become tokens. A hyphen may appear inside a token.
		Matcher matcher = TOKENIZATION_PATTERN.matcher(text);
		while (matcher.find()) {
			String tokenText = matcher.group();
			if (isFilteredText(tokenText)) {
				continue;
			}
			tokens.add(new SearchToken(limitTokenLength(tokenText), source, sourceId, baseOffset + matcher.start(),
					significance));
		}
	}

	/** Limits the token text length */
	private static String limitTokenLength(String tokenText) {
		// Truncates to MAX_TOKEN_SIZE - 1 characters, so a 10000-character token becomes 9999
		// characters.
		if (tokenText.length() >= MAX_TOKEN_SIZE) {
			return tokenText.substring(0, MAX_TOKEN_SIZE - 1);
		} else {
			return tokenText;
		}
	}

	/** Checks, if search text should be filtered. */
	private static boolean isFilteredText(String tokenText) {
		// Single-character texts are dropped here even though the pattern already requires two
		// characters; macro names do not pass through that pattern.
		return tokenText.length() <= 1 || EStopWords.isAnyStopWord(tokenText);
	}

}
