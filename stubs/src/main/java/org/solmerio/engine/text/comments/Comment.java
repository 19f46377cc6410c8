// Stand-in for the host engine's org.solmerio.engine.text.comments.Comment (not part of this program): only the members this program calls.
package org.solmerio.engine.text.comments;

/** Stand-in for the engine's Comment. */
public class Comment {
}
