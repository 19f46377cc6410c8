// Stand-in for the host engine's org.solmerio.engine.index.analysis.comments.CommentExtractor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.analysis.comments;

/** Stand-in for the engine's CommentExtractor. */
public class CommentExtractor {
}
