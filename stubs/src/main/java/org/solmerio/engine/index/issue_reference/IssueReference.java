// Stand-in for the host engine's org.solmerio.engine.index.issue_reference.IssueReference (not part of this program): only the members this program calls.
package org.solmerio.engine.index.issue_reference;

/** Stand-in for the engine's IssueReference. */
public class IssueReference {
}
