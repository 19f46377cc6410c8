package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.IParsedDiffHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * ScmManager data object holding the diff of changed files of a pull request.
 */
public class ScmManagerDiff {

  /**
   * ScmManager data object holding the diff of changed files of a pull request.
   */
  public static class Diff implements IParsedDiffHandler<FileDiff> {
    @JsonProperty("files")
    private FileDiff[] fileDiffs;

    /**
     * Maps changed line numbers in hunks to line numbers in prior changeset for all
     * files of the pull request.
     */
    @Override
    public Map<String, Map<Integer, Integer>> getPathToDiffLinesMap() {
      // Deleted files are excluded first, so every key is a new-side path. Two entries with the
      // same newPath would make toMap throw an IllegalStateException.
      return getRightSideDiffs().stream()
          // Map file path to all diff hunk changes
          .collect(Collectors.toMap(diff -> diff.newFilePath, diff -> diff.getDiffChanges().stream()
              // Filter out all line diffs where oldLineNumber is null
              .filter(change -> change.getOldLineNumber() != null)
              // Map line change numbers to the corresponding line number in the prior
              // changeset
              .collect(Collectors.toMap(DiffHunkChange::getNewLineNumber, DiffHunkChange::getOldLineNumber))));
    }

    /**
     * Maps line ranges in diff hunks to a Map of paths of the changed file and all
     * line ranges. This only includes line ranges from the right side of the diff as
     * added findings are only going to be introduced by changes in the source
     * branch.
     */
    @Override
    public Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap() {
      // Each range is an inclusive new-side pair, e.g. newStart 10 and newLines 3 give (10, 12).
      return getRightSideDiffs().stream()
          .collect(Collectors.toMap(diff -> diff.newFilePath, FileDiff::getRightSideRangesFromHunks));
    }

    /**
     * Maps changed line numbers to their diff hunk for all files of the pull
     * request.
     */
    public Map<String, Map<Integer, String>> getPathToLineHunkMap() {
      return getRightSideDiffs().stream()
          .collect(Collectors.toMap(diff -> diff.newFilePath, FileDiff::getLineToHunkContentMap));
    }

    /**
     * Returns a {@link List} of {@link FileDiff}s for all files which are either
     * added or modified in a pull request. Filters out all the files that were
     * deleted.
     */
    @Override
    public List<FileDiff> getRightSideDiffs() {
      // Only the exact type "delete" is dropped; renamed or copied files stay, keyed by their new
      // path. A null type throws here.
      return CollectionUtils.filter(Arrays.asList(fileDiffs), diff -> !diff.changeType.equals("delete"));
    }
  }

  /**
   * ScmManager data object holding the diff metadata of one file within a pull
   * request.
   */
  private static class FileDiff {
    @JsonProperty("oldPath")
    private String oldFilePath;
    @JsonProperty("newPath")
    private String newFilePath;
    @JsonProperty("type")
    private String changeType;
    @JsonProperty("hunks")
    private DiffHunk[] diffHunks;

    /**
     * Returns a {@link PairList} filled from the line number ranges of all the diff
     * hunks in the right side of the file diff.
     */
    private PairList<Integer, Integer> getRightSideRangesFromHunks() {
      PairList<Integer, Integer> ranges = new PairList<>();
      // The end is inclusive, hence the minus 1. A hunk with newLines 0 yields an end one less
      // than its start, such as (5, 4).
      Arrays.stream(diffHunks).forEach(hunk -> ranges.add(hunk.newStart, hunk.newStart + hunk.newLines - 1));
      return ranges;
    }

    /**
     * Returns a map which maps line numbers to the "raw" diff hunk text which is
     * later needed when we report findings as comments on diff hunks.
     */
    private Map<Integer, String> getLineToHunkContentMap() {
      Map<Integer, String> lineToHunkMap = new HashMap<>();
      Arrays.stream(diffHunks).forEach(hunk -> {
        String hunkContent = hunk.content;
        // Every new-side line of a hunk maps to that hunk's full text. Where hunks overlap, the
        // later hunk wins.
        for (int i = hunk.newStart; i < (hunk.newStart + hunk.newLines); i++) {
          lineToHunkMap.put(i, hunkContent);
        }
      });
      return lineToHunkMap;
    }

    /** Returns all the changed line numbers in the file diff. */
    private List<DiffHunkChange> getDiffChanges() {
      List<DiffHunkChange> diffChanges = new ArrayList<>();
      // Add all the diff hunk changes from all the diff hunks
      getDiffHunks().forEach(hunk -> diffChanges.addAll(hunk.getDiffHunkChanges()));

      return diffChanges;
    }

    private List<DiffHunk> getDiffHunks() {
      return Arrays.asList(diffHunks);
    }
  }

  /**
   * ScmManager data object holding the diff metadata of all hunks for one file.
   */
  private static class DiffHunk {
    @JsonProperty("content")
    private String content;
    @JsonProperty("newStart")
    private int newStart;
    @JsonProperty("newLines")
    private int newLines;
    @JsonProperty("changes")
    private DiffHunkChange[] diffHunkChanges;

    /** Returns a list of all changed lines in the pull request diff. */
    public List<DiffHunkChange> getDiffHunkChanges() {
      return Arrays.asList(diffHunkChanges);
    }
  }

  /**
   * ScmManager data object holding the line metadata of the changed lines in the
   * pull request diff.
   */
  private static class DiffHunkChange {
    @JsonProperty("lineNumber")
    @Nullable
    private Integer lineNumber;

    @JsonProperty("oldLineNumber")
    @Nullable
    private Integer oldLineNumber;

    @JsonProperty("newLineNumber")
    @Nullable
    private Integer newLineNumber;

    @Nullable
    private Integer getOldLineNumber() {
      return oldLineNumber;
    }

    /**
     * Never null unless both lineNumber and newLineNumber are missing.
     */
    private Integer getNewLineNumber() {
      if (newLineNumber != null) {
        return newLineNumber;
      }
      // For unchanged lines, new line number can be null as ScmManager
      // only includes it as new line number if line was changed somehow in the diff
      return lineNumber;
    }
  }
}
