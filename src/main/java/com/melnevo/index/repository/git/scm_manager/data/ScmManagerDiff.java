/*
 * Turns a Jackson-read diff response into per-file lookups keyed by the new file path, so
 * positions on a pull request's new side can be resolved. Diff drops files whose change type is
 * "delete" before building any map, FileDiff flattens its hunks, and DiffHunkChange resolves the
 * new-side line number of each change. Three views are offered: new-to-old line numbers for
 * changes that have an old line, inclusive new-side line ranges per hunk, and the hunk text
 * covering each new-side line.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.IParsedDiffHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

public class ScmManagerDiff {

    public static class Diff implements IParsedDiffHandler<FileDiff> {

        @JsonProperty("files")
        private FileDiff[] fileDiffs;

        /**
         * Only changes with an old line number are kept, so purely added lines drop out.
         * Collectors.toMap throws IllegalStateException if two kept changes share a new line
         * number, or if two kept files share a new path.
         */
        public Map<String, Map<Integer, Integer>> getPathToDiffLinesMap() {
            return getRightSideDiffs().stream().collect(
                    Collectors.toMap(diff -> diff.newFilePath,
                            diff -> diff.getDiffChanges().stream()
                                    .filter(diffChange -> diffChange.getOldLineNumber() != null)
                                    .collect(Collectors.toMap(DiffHunkChange::getNewLineNumber, DiffHunkChange::getOldLineNumber))));
        }

        /**
         * Each file maps to one inclusive range per hunk, in hunk order.
         */
        public Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap() {
            return getRightSideDiffs().stream()
                    .collect(Collectors.toMap(diff -> diff.newFilePath, FileDiff::getRightSideRangesFromHunks));
        }

        public Map<String, Map<Integer, String>> getPathToLineHunkMap() {
            return getRightSideDiffs().stream()
                    .collect(Collectors.toMap(
                            diff -> diff.newFilePath,
                            FileDiff::getLineToHunkContentMap));
        }

        public List<FileDiff> getRightSideDiffs() {
            // Every change type other than "delete" is kept; a file with no "type" value throws
            // NullPointerException here.
            return CollectionUtils.filter(Arrays.asList(fileDiffs), diff -> !diff.changeType.equals("delete"));
        }
    }

    @SuppressWarnings("unused")
    private static class FileDiff {

        @JsonProperty("oldPath")
        private String oldFilePath;

        @JsonProperty("newPath")
        private String newFilePath;

        @JsonProperty("type")
        private String changeType;

        @JsonProperty("hunks")
        private DiffHunk[] diffHunks;

        private PairList<Integer, Integer> getRightSideRangesFromHunks() {
            PairList<Integer, Integer> ranges = new PairList<>();
            // Each hunk gives an inclusive range: newStart 10 with newLines 3 yields (10, 12),
            // while newLines 0 yields (10, 9), an end below its start.
            Arrays.stream(diffHunks)
                    .forEach(hunk -> ranges.add(hunk.newStart, hunk.newStart + hunk.newLines - 1));
            return ranges;
        }

        private Map<Integer, String> getLineToHunkContentMap() {
            Map<Integer, String> lineToHunkMap = new HashMap<>();
            Arrays.stream(diffHunks)
                    .forEach(hunk -> {
                        String hunkContent = hunk.content;
                        for (int i = hunk.newStart; i < hunk.newStart + hunk.newLines; i++) {
                            lineToHunkMap.put(i, hunkContent);
                        }
                    });
            return lineToHunkMap;
        }

        private List<DiffHunkChange> getDiffChanges() {
            List<DiffHunkChange> diffChanges = new ArrayList<>();
            // Concatenates the changes of all hunks in hunk order, which is the order the line map
            // collects them in.
            getDiffHunks().forEach(hunk -> diffChanges.addAll(hunk.getDiffHunkChanges()));
            return diffChanges;
        }

        private List<DiffHunk> getDiffHunks() {
            return Arrays.asList(diffHunks);
        }
    }

    @SuppressWarnings("unused")
    private static class DiffHunk {

        @JsonProperty("content")
        private String content;

        @JsonProperty("newStart")
        private int newStart;

        @JsonProperty("newLines")
        private int newLines;

        @JsonProperty("changes")
        private DiffHunkChange[] diffHunkChanges;

        public List<DiffHunkChange> getDiffHunkChanges() {
            return Arrays.asList(diffHunkChanges);
        }
    }

    private static class DiffHunkChange {

        @JsonProperty("lineNumber")
        private @Nullable Integer lineNumber;

        @JsonProperty("oldLineNumber")
        private @Nullable Integer oldLineNumber;

        @JsonProperty("newLineNumber")
        private @Nullable Integer newLineNumber;

        private @Nullable Integer getOldLineNumber() {
            return oldLineNumber;
        }

        /**
         * Falls back to lineNumber when newLineNumber is absent, so a change carrying only
         * lineNumber is still keyed; the result is null when both are absent.
         */
        private Integer getNewLineNumber() {
            if (newLineNumber != null) {
                return newLineNumber;
            }
            return lineNumber;
        }
    }
}
