// Stand-in for the host engine's org.solmerio.engine.index.issue.IssueMetricDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.issue;

/** Describes a metric computed over issues (e.g. the query that selects the issues), stored per metric name. */
public class IssueMetricDescriptor {
}
