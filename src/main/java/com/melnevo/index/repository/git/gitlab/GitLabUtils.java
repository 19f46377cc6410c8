/*
 * Static helpers for GitLab merge request handling: dropping review comments on files outside a
 * merge request, mapping new-file line numbers to old ones from a unified diff, and a nested
 * wrapper that binds a client to one repository and merge request id. The wrapper lets callers
 * work with discussions and notes alone, since each of its methods forwards the bound repository
 * and id to the client.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class GitLabUtils {

    /**
     * GitLab change hunk header line pattern
     */
    private static final Pattern CHANGE_HUNK_HEADER_PATTERN = Pattern
            .compile("@@ -(\\d*)(?:,\\d*)? \\+(\\d*)(?:,\\d*)? @@.*");


    /**
     * Filters/removes all comments for files that are not in the given merge
     * request.
     */
    static List<IReviewComment> filterCommentsNotInMergeRequest(List<IReviewComment> comments,
                                                                GitLabMergeRequest mergeRequest) {
        // A comment is kept only if its uniform path appears in this set, so comments on files the
        // merge request does not touch are dropped.
        Set<String> pathsInMergeRequest = mergeRequest.getPaths();

        return CollectionUtils.filter(comments,
                comment -> pathsInMergeRequest.contains(comment.getLocation().getUniformPath()));
    }


    /**
     * Parses a unified diff to build a line map from the new version of a file to the old one. Lines that were
     * added in the new version map to null; all other new lines map to the corresponding old line.
     * <p>
     * Return The map that for every new line number (key) gives the old line number in the same region (value) if
     * there is one.
     */
    public static TreeMap<Integer, Integer> buildParallelLineMap(String diff) {
        TreeMap<Integer, Integer> newToOldLineMap = new TreeMap<>();

        // Both counters hold the last line number consumed in each version; they start at 0
        // because diff line numbers are 1-based.
        int newLine = 0;
        int oldLine = 0;

        // Separators are normalized first so that splitting on "\n" yields one entry per diff
        // line.
        String[] lines = StringUtils.normalizeLineSeparatorsPlatformIndependent(diff).split("\n");
        for (String line : lines) {
            Matcher matcher;

            // For "@@ -10,3 +12,4 @@" the starts become 9 and 11, the last line numbers before the
            // hunk; unchanged lines between hunks are absent from the diff and are filled in here.
            if (line.startsWith("@@") && (matcher = CHANGE_HUNK_HEADER_PATTERN.matcher(line)).matches()) {
                int oldBlockStart = Integer.parseInt(matcher.group(1)) - 1;
                int newBlockStart = Integer.parseInt(matcher.group(2)) - 1;

                while (oldLine < oldBlockStart && newLine < newBlockStart) {
                    ++newLine;
                    ++oldLine;
                    newToOldLineMap.put(newLine, oldLine);
                }
                while (newLine < newBlockStart) {
                    ++newLine;
                    newToOldLineMap.put(newLine, oldLine);
                }

                assert newLine == newBlockStart;
                continue;
            }

            // An added line consumes only a new number and maps to null, a removed line consumes
            // only an old number and adds no entry, and any other line advances both.
            if (line.startsWith("+")) {
                ++newLine;
                newToOldLineMap.put(newLine, null);
            } else if (line.startsWith("-")) {
                ++oldLine;
            } else {
                ++newLine;
                ++oldLine;
                newToOldLineMap.put(newLine, oldLine);
            }
        }
        return newToOldLineMap;
    }

    static class MergeRequestSpecificGitLabClient {
        private final GitLabClient client;
        private final String repository;
        private final long mergeRequestId;

        MergeRequestSpecificGitLabClient(GitLabClient client, String repository, long mergeRequestId) {
            this.client = client;
            this.repository = repository;
            this.mergeRequestId = mergeRequestId;
        }

        GitLabMergeRequest getMergeRequestWithChanges() throws ServiceCallException {
            return client.getMergeRequestWithChanges(repository, mergeRequestId);
        }

        List<GitLabDiscussion> listOpenOrResolvedMergeRequestDiscussions() throws ServiceCallException {
            return client.listOpenOrResolvedMergeRequestDiscussions(repository, mergeRequestId);
        }

        void createMergeRequestDiscussion(GitLabNote note) throws ServiceCallException, UnsupportedEncodingException {
            client.createMergeRequestDiscussion(repository, mergeRequestId, note);
        }

        void resolveMergeRequestDiscussion(GitLabDiscussion discussion) throws ServiceCallException {
            // Resolving and unresolving share one client call and differ only in the boolean flag.
            client.resolveMergeRequestDiscussion(repository, mergeRequestId, discussion.getId(), true);
        }

        void unresolveMergeRequestDiscussion(GitLabDiscussion discussion) throws ServiceCallException {
            client.resolveMergeRequestDiscussion(repository, mergeRequestId, discussion.getId(), false);
        }

        void replyToMergeRequestDiscussion(GitLabDiscussion discussion, String body) throws ServiceCallException {
            client.replyToMergeRequestDiscussion(repository, mergeRequestId, discussion.getId(), body);
        }

        void updateMergeRequestDiscussion(GitLabDiscussion discussion, String newBody) throws ServiceCallException {
            // The discussion's first note is the one edited; a discussion with no notes passes 0
            // as the note id.
            client.updateMergeRequestDiscussion(repository, mergeRequestId, discussion.getId(), discussion.getFirstNoteId(), newBody);
        }
    }
}
