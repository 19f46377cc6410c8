/*
 * Decides whether a candidate path plausibly matches test-wise coverage by checking each covered
 * line number against the text stored for that path in the token element index. An empty line list
 * passes without a lookup, and a storage failure rejects the candidate.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.index.report.coverage.PathMatchingPlausibilityCheck;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.SimpleValidLinesFilter;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.IntList;

public class TestWiseCoveragePathMatchingPlausibilityCheck extends PathMatchingPlausibilityCheck {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Line numbers the coverage data reports as covered, kept by reference from the caller.
     */
    private final IntList coveredLines;

    public TestWiseCoveragePathMatchingPlausibilityCheck(TokenElementIndex tokenElementIndex, IntList coveredLines) {
        super(tokenElementIndex);
        this.coveredLines = coveredLines;
    }

    public boolean check(String candidate, String argument) {
        if (coveredLines.isEmpty()) {
            // We cannot check any presence information, so we assume that the
            // check passes
            return true;
        }

        TokenElementInfo tokenElementInfo;
        try {
            tokenElementInfo = tokenElementIndex.getValue(candidate);
        } catch (StorageException e) {
            LOGGER.warn("Could not open token element index for path " + candidate);
            // An unreadable index entry counts as an implausible match instead of propagating the
            // exception.
            return false;
        }

        // Line validity is judged against the candidate's own stored text.
        SimpleValidLinesFilter validLinesFilter = new SimpleValidLinesFilter(tokenElementInfo.getText());

        for (int i = 0; i < coveredLines.getSize(); i++) {
            if (!validLinesFilter.isValidLine(coveredLines.get(i))) {
                return false;
            }
        }

        return true;
    }

}
