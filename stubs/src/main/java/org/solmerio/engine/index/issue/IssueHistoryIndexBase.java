// Stand-in for the host engine's org.solmerio.engine.index.issue.IssueHistoryIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.issue;

/** Stand-in for the engine's IssueHistoryIndexBase. */
public abstract class IssueHistoryIndexBase<T> {
}
